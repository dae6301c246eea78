/*
 * Sends a job's state as UTF-8 JSON. It relies on the dialog having run GetJob, since it reads the
 * handler that action stored.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie l'état du job en JSON (cf. IJobHandler.toJson).
 */
public class SvcExecutorSender extends SenderHttpResponseBase {

  public static final SvcExecutorSender SINGLETON = new SvcExecutorSender();

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    SvcExecutorDialog vDialog = (SvcExecutorDialog) pDialog;
    pResp.setContentType("application/json; charset=UTF-8");
    Writer vWriter = getWriterUTF8(pResp);
    // The handler writes its own JSON into the serializer wrapped around the response writer.
    vDialog.getJobHandler().toJson(new JsonSerializer(vWriter));
    vWriter.close();
  }

}
