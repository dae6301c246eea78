package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.dialog.IDialog;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Écrit le résultat d'un dialogue dans la réponse HTTP.
 */
public interface ISenderHttpResponse {

  /**
   * Writes the result of pDialog into pResp. Any failure reaches the caller as a checked
   * Exception.
   */
  void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

}
