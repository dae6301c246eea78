/*
 * Fills a SvcWspSrcDialog from the request. refUri is copied as is, refUris and options are parsed
 * from JSON, and for PUT or POST the request body stream is handed over unread. Parameters that
 * are absent leave their setters uncalled.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit refUri, refUris (tableau JSON), options (objet JSON) et, pour une requête PUT ou POST, le
 * corps comme flux (stream).
 */
public class SvcWspSrcReader extends ReaderParamsBase {

  public static final SvcWspSrcReader SINGLETON = new SvcWspSrcReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcWspSrcDialog vDialog = (SvcWspSrcDialog) pDialog;
    vDialog.setParamRefUri(pRequest.getParameter("refUri"));
    String vRefUris = pRequest.getParameter("refUris");
    if(vRefUris != null)
      vDialog.setParamRefUris((List<String>) new JsonParser().parseValue(vRefUris));
    String vOptions = pRequest.getParameter("options");
    if(vOptions != null)
      vDialog.setParamOptions((Map<String, Object>) new JsonParser().parseValue(vOptions));
    // The comparison is exact and case-sensitive, so only PUT and POST requests get a stream. For
    // GET or DELETE the stream stays unset.
    if(pRequest.getMethod().equals("PUT") || pRequest.getMethod().equals("POST"))
      vDialog.setParamStream(pRequest.getInputStream());
  }

}
