/*
 * Sends the sources dialog's result. Errors go out as 500, GetSrc on a file as its raw content,
 * GetSrc on a missing source as 404, and everything else as a JSON object. Node serialisation
 * lives in the two static writers, with writeSrcNodes looping over writeSrcNode; SvcHistorySender
 * also calls them. The action code travels into every node write and picks the optional blocks:
 * children for GetSrc, roles for SetSpecifiedRoles, endpoints for UpdateCidEndPoints.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.item.ICidEndPoints;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service des sources. Une erreur du dialogue donne 500 ; GetSrc d'un fichier envoie son
 * contenu, d'une source absente 404. Sinon du JSON : {"wsp", "srcNode", "srcNodes"}, chaque noeud
 * avec uri, name, status, lastModif, size, les enfants d'un dossier lu, les champs mis à jour, les
 * rôles spécifiés et les points de publication selon l'action.
 */
public class SvcWspSrcSender extends SenderHttpResponseBase {

  public static final SvcWspSrcSender SINGLETON = new SvcWspSrcSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    String vCdAction = vDialog.getCdAction();
    ISrcNode vNode = vDialog.getSrcNode();
    if(vCdAction.equals(SvcWspSrcDialog.CDACTION_GetSrc)) {
      // A content status of zero or below counts as absent. For example, status 0 gives a 404
      // naming the requested refUri.
      if(vNode == null || vNode.getContentStatus() <= 0) {
        sendError(404, new LogMsg("%s : '%s'.", SvcWspSrcDialog.ERROR_sourceNotFound, vDialog.getParamRefUri()), pResp);
        return;
      }
      // Only status 1 is streamed raw. Status 2 and any other positive status fall through to the
      // JSON answer, where writeSrcNode lists children for status 2.
      if(vNode.getContentStatus() == 1) {
        String vName = vNode.getContentName();
        // The extension is taken from the last dot, dot included. "report.pdf" looks up ".pdf",
        // while "readme" has no dot, gets null and falls back to application/octet-stream.
        String vMime = vName.lastIndexOf('.') >= 0 ? MimeMgr.getDefaultMimeMgr().searchMimeFromExt(vName.substring(vName.lastIndexOf('.'))) : null;
        pResp.setContentType(vMime != null ? vMime : "application/octet-stream");
        pResp.setContentLengthLong(vNode.getContentSize());
        // Try-with-resources closes the node's stream even if copying to the response fails.
        try(InputStream vIn = vNode.newInputStream(false)) {
          StreamUtils.write(vIn, pResp.getOutputStream());
        }
        return;
      }
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJson = new JsonSerializer(vWriter).startObject();
    vJson.key("wsp").valString(vDialog.getWorkspace().hGetCodeWorkspace());
    // For UpdateFields, the option keys name the fields to echo back. Options
    // {"title":…,"state":…} write title and state. Every other action passes an empty array, so no
    // fields block is written.
    String[] vFields = vCdAction.equals(SvcWspSrcDialog.CDACTION_UpdateFields) ? vDialog.getParamOptions().keySet().toArray(new String[0]) : new String[0];
    if(vNode != null) {
      vJson.key("srcNode");
      writeSrcNode(vJson, vNode, vCdAction, vFields);
    }
    if(vDialog.getSrcNodes() != null)
      writeSrcNodes(vJson.key("srcNodes"), vDialog.getSrcNodes(), vCdAction);
    vJson.endObject();
    vWriter.close();
  }

  /**
   * Every node in the list is written with the same action code and field names, inside one JSON
   * array.
   */
  public static void writeSrcNodes(IJsonSerializer pJson, List<ISrcNode> pNodes, String pCdAction, String... pFields) throws Exception {
    pJson.startArray();
    for(ISrcNode vNode : pNodes)
      writeSrcNode(pJson, vNode, pCdAction, pFields);
    pJson.endArray();
  }

  /**
   * @param pFields les champs à écrire, s'ils ont une valeur.
   */
  public static void writeSrcNode(IJsonSerializer pJson, ISrcNode pNode, String pCdAction, String... pFields) throws Exception {
    // The status decides the keys. lastModif is written only when the status is positive, and size
    // only when it is 1.
    int vStatus = pNode.getContentStatus();
    pJson.startObject().key("uri").valString(pNode.getSrcUri()).key("name").valString(pNode.getContentName()).key("status").valNumber(vStatus);
    if(vStatus > 0)
      pJson.key("lastModif").valNumber(pNode.getLastModif());
    if(vStatus == 1)
      pJson.key("size").valNumber(pNode.getContentSize());
    IFieldsProviderAspect vFieldsProvider = pNode.getAspect(IFieldsProviderAspect.TYPE);
    // A fields block needs both requested field names and a fields provider. Without either one,
    // the "fields" key is omitted entirely.
    if(pFields.length > 0 && vFieldsProvider != null) {
      // The collector is created with the wanted keys before the provider fills it; each key is
      // then read back in the order of pFields.
      DatasCollector vCollector = new DatasCollector(pFields);
      vFieldsProvider.fillFields(vCollector);
      pJson.key("fields").startObject();
      for(String vKey : pFields)
        pJson.key(vKey).val(vCollector.getData(vKey));
      pJson.endObject();
    }
    // Children are written with an empty action code and no fields, so they carry no fields block.
    if(vStatus == 2 && pCdAction.equals(SvcWspSrcDialog.CDACTION_GetSrc))
      writeSrcNodes(pJson.key("children"), pNode.listChildrenNodes(null), "");
    // For each user declared on the node, the roles block holds that user's allowed and denied
    // roles under the user's name.
    if(pCdAction.equals(SvcWspSrcDialog.CDACTION_SetSpecifiedRoles)) {
      IRolesSpecifier vRoles = pNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
      pJson.key("roles").startObject();
      for(String vUser : vRoles.getDeclaredUsers())
        pJson.key(vUser).startObject().key("allowedRoles").val(vRoles.getAllowedRoles(vUser)).key("deniedRoles").val(vRoles.getDeniedRoles(vUser)).endObject();
      pJson.endObject();
    }
    // The endpoints aspect is fetched only for UpdateCidEndPoints. For any other action vCid is
    // null and neither branch below runs.
    ICidEndPoints vCid = pCdAction.equals(SvcWspSrcDialog.CDACTION_UpdateCidEndPoints) ? pNode.getAspect(ICidEndPoints.TYPE) : null;
    // An aspect that can serialise itself writes its own JSON. Otherwise the mvcc and endPoints
    // layout below is built by hand.
    if(vCid instanceof IJsonisable) {
      ((IJsonisable) vCid).writeJson(pJson.key("cidEndPoints"));
    } else if(vCid != null) {
      pJson.key("cidEndPoints").startObject().key("mvcc").valNumber(vCid.getMvcc()).key("endPoints").startArray();
      for(int i = 0; i < vCid.countCidEndPoints(); i++) {
        String vProps = vCid.getCidProperties(i);
        // An empty properties string becomes JSON null. Any other string is parsed and embedded as
        // a JSON value, not as a quoted string.
        pJson.startObject().key("manifestUrl").valString(vCid.getCidManifestUrl(i)).key("cidProps").val(vProps.isEmpty() ? null : new JsonParser().parseValue(vProps)).endObject();
      }
      pJson.endArray().endObject();
    }
    pJson.endObject();
  }

}
