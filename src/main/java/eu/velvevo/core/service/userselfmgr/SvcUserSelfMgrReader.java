/*
 * Fills a self-management dialog from the HTTP request: the props parameter is parsed as CDM or
 * JSON into the field map, and the request itself is stored on the dialog.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit props (les champs du user, map CDM ou JSON ; vide sans props) et garde la requête.
 */
public class SvcUserSelfMgrReader extends ReaderParamsBase {

  public static final SvcUserSelfMgrReader SINGLETON = new SvcUserSelfMgrReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcUserSelfMgrDialog vDialog = (SvcUserSelfMgrDialog) pDialog;
    Map<String, Object> vProps = (Map<String, Object>) CdmObjectBuilder.parseCdmOrJson(pRequest.getParameter("props"));
    // When parsing yields null, an empty map is set so steps can call get without a null check.
    vDialog.setParamProps(vProps != null ? vProps : new HashMap<>());
    vDialog.setParamRequest(pRequest);
  }

}
