/*
 * Turns the admin dialog's outcome into the HTTP response. A message of Error level or above gives
 * a 500. Browse streams XML, Info writes plain text, and every other action writes its message as
 * JSON, or {} when there is none.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse du dialogue : une erreur en 500 ({"error":"..."}) ; Browse : l'export XML ; Info : les
 * clusters en texte ; les autres actions : le message de l'action (rapport) en JSON, {} sans
 * message.
 */
public class SvcAdminOdbSender extends SenderHttpResponseBase {

  public static final SvcAdminOdbSender SINGLETON = new SvcAdminOdbSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcAdminOdbDialog vDialog = (SvcAdminOdbDialog) pDialog;
    ILogMsg vMsg = vDialog.getMessageException();
    // The check uses the enum order, so Error and every log type declared after it give a 500.
    // Lower levels, such as warnings, are sent as the normal JSON report.
    if(vMsg != null && vMsg.getLogType().compareTo(ILogMsg.LogType.Error) >= 0) {
      sendError(500, vMsg, pResp);
      return;
    }
    String vCdAction = vDialog.getCdAction();
    if(SvcAdminOdbDialog.CDACTION_BROWSE.equals(vCdAction)) {
      pResp.setContentType("application/xml");
      // Browse writes straight to the output stream and returns before getWriterUTF8 is called.
      // The servlet API forbids using both the writer and the output stream on one response.
      vDialog.executeBrowse(pResp.getOutputStream());
      return;
    }
    Writer vWriter = getWriterUTF8(pResp);
    if(SvcAdminOdbDialog.CDACTION_INFO.equals(vCdAction)) {
      pResp.setContentType("text/plain; charset=UTF-8");
      vDialog.buidInfos(vWriter);
    } else {
      pResp.setContentType("application/json; charset=UTF-8");
      if(vMsg != null)
        vMsg.writeJson(new JsonSerializer(vWriter));
      else
        vWriter.write("{}");
    }
    // The writer is flushed rather than closed.
    vWriter.flush();
  }

}
