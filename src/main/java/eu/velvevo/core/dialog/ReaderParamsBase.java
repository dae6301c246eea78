package eu.velvevo.core.dialog;

import javax.servlet.http.HttpServletRequest;

/**
 * Remplit les paramètres d'un dialogue depuis une requête HTTP.
 */
public abstract class ReaderParamsBase {

  /**
   * @param pResiduPath la fin du chemin de la requête, après le code du service (peut être vide).
   */
  public abstract void initDialogFromServlet(IDialog pDialog, HttpServletRequest pRequest, String pResiduPath) throws Exception;

}
