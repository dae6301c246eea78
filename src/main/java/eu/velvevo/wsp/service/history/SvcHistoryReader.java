package eu.velvevo.wsp.service.history;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;

import javax.servlet.http.HttpServletRequest;

/**
 * Lit refUriLive (la source vivante, "/~air" pour la collection air) et refUriHist (la source de
 * la corbeille ou de l'historique).
 */
public class SvcHistoryReader extends ReaderParamsBase {

  public static final SvcHistoryReader SINGLETON = new SvcHistoryReader();

  @Override
  public void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception {
    SvcHistoryDialog vDialog = (SvcHistoryDialog) pDialog;
    // A missing parameter is stored as null. This reader checks neither URI.
    vDialog.setParamRefUriLive(pRequest.getParameter("refUriLive"));
    vDialog.setParamRefUriHist(pRequest.getParameter("refUriHist"));
  }

}
