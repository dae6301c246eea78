/*
 * Writes the history dialog's outcome as the HTTP response. An error goes out as a 500. Otherwise
 * the response is a JSON object whose srcNodeLive, srcNodeRestored and srcNodes keys each appear
 * only when the dialog holds that value. Node serialisation is delegated to SvcWspSrcSender's
 * static writers, so the node format is shared with the sources service.
 */
package eu.velvevo.wsp.service.history;

import com.velvevo.src.feature.history.SrcFeatureHistory;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrcSender;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du service de corbeille et d'historique : 500 sur une erreur, sinon du JSON
 * {"srcNodeLive", "srcNodeRestored", "srcNodes"} (noeuds comme SvcWspSrcSender, avec le champ
 * srcTrashed).
 */
public class SvcHistorySender extends SenderHttpResponseBase {

  public static final SvcHistorySender SINGLETON = new SvcHistorySender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    // The error check comes before the content type is set, so a failed dialog never starts a JSON
    // body.
    if(vDialog.getError() != null) {
      sendError500(vDialog.getError(), pResp);
      return;
    }
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    IJsonSerializer vJson = new JsonSerializer(vWriter).startObject();
    // The action code goes down into every node write, where it decides which optional blocks
    // (children, roles, endpoints) are added.
    String vCdAction = vDialog.getCdAction();
    if(vDialog.getSrcNodeLive() != null)
      SvcWspSrcSender.writeSrcNode(vJson.key("srcNodeLive"), vDialog.getSrcNodeLive(), vCdAction);
    if(vDialog.getSrcNodeRestored() != null)
      SvcWspSrcSender.writeSrcNode(vJson.key("srcNodeRestored"), vDialog.getSrcNodeRestored(), vCdAction);
    // Each listed node is asked for the srcTrashed field. It appears under "fields" only for nodes
    // that expose a fields provider.
    if(vDialog.getSrcNodes() != null)
      SvcWspSrcSender.writeSrcNodes(vJson.key("srcNodes"), vDialog.getSrcNodes(), vCdAction, SrcFeatureHistory.DATAKEY_SRCTRASHED);
    vJson.endObject();
    vWriter.close();
  }

}
