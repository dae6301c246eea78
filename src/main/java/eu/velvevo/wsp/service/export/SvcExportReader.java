/*
 * Fills an SvcExportDialog from the HTTP request parameters. Missing text parameters are set as
 * null, and the two include flags stay on unless a parameter turns them off.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit refUris (tableau JSON), scope, mode, link, format, includeWspMeta et includeWspOrigin.
 */
public class SvcExportReader extends ReaderParamsBase {

  public static final SvcExportReader SINGLETON = new SvcExportReader();

  @SuppressWarnings("unchecked")
  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcExportDialog vDialog = (SvcExportDialog) pDialog;
    String vRefUris = pRequest.getParameter("refUris");
    // When refUris is missing, the sources stay unset and findSrcs then fails with "No source to
    // export". The parsed JSON is cast to a list of strings without checking its elements.
    if(vRefUris != null)
      vDialog.setParamRefUris((List<String>) new JsonParser().parseValue(vRefUris));
    vDialog.setParamScope(pRequest.getParameter("scope"));
    vDialog.setParamMode(pRequest.getParameter("mode"));
    vDialog.setParamLink(pRequest.getParameter("link"));
    vDialog.setParamFormat(pRequest.getParameter("format"));
    // Only a value that Options.isFalse treats as false removes the entry; any other value keeps
    // it.
    vDialog.setParamIncludeWspMeta(!Options.isFalse(pRequest.getParameter("includeWspMeta")));
    vDialog.setParamIncludeWspOrigin(!Options.isFalse(pRequest.getParameter("includeWspOrigin")));
  }

}
