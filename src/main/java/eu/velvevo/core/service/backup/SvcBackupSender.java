/*
 * Writes the backup dialog's result as UTF-8 JSON through a single JsonSerializer val call,
 * whatever the action produced.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie le résultat du dialogue en JSON (les sessions s'écrivent par leur writeJson).
 */
public class SvcBackupSender extends SenderHttpResponseBase {

  public static final SvcBackupSender SINGLETON = new SvcBackupSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    // Depending on the action, the result is the backup list, the map of last sessions, or the
    // session just started or created.
    new JsonSerializer(vWriter).val(((SvcBackupDialog) pDialog).getResult());
    // Closing the writer ends the response body.
    vWriter.close();
  }

}
