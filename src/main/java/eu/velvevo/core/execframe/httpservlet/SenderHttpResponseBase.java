/*
 * Base for objects that write a dialog result into an HTTP response. sendDialogResult hands off to
 * the subclass's xSendDialogResult, and the helpers give UTF-8 text or XML writers, a bare status,
 * or a JSON error body. sendError is static, and the servlet also uses it for its own failures.
 */
package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.dialog.IDialog;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base des émetteurs de réponse HTTP.
 */
public abstract class SenderHttpResponseBase implements ISenderHttpResponse {

  @Override
  public void sendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    xSendDialogResult(pDialog, pReq, pResp);
  }

  protected abstract void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception;

  public Writer getWriterUTF8(HttpServletResponse pResp) throws IOException {
    // The encoding must be set before getWriter, because the servlet API fixes the writer's
    // charset once it is obtained.
    pResp.setCharacterEncoding("UTF-8");
    return pResp.getWriter();
  }

  /**
   * @param pWriteHeader true pour écrire l'en-tête XML.
   */
  public IXmlWriter getXmlWriterUTF8(HttpServletResponse pResp, boolean pWriteHeader) throws IOException {
    // Wraps the UTF-8 response writer. The XML header is written only when pWriteHeader is true.
    IXmlWriter vWriter = new XmlWriterAppendable(getWriterUTF8(pResp));
    if(pWriteHeader)
      vWriter.writeHeaderXml("UTF-8");
    return vWriter;
  }

  /**
   * Publie le message et répond 500 avec le message en JSON.
   */
  public void sendError500(ILogMsg pMsg, HttpServletResponse pResp) throws IOException {
    // Publishing comes first, so the message is logged even if writing the response fails.
    LogMgr.publishMessage(pMsg);
    sendError(500, pMsg, pResp);
  }

  public void sendSimpleStatus(int pStatus, HttpServletResponse pResp) throws IOException {
    pResp.setStatus(pStatus);
  }

  /**
   * Répond pStatus avec le message et ses causes, sans les détails : {"error":"..."}.
   */
  public static void sendError(int pStatus, ILogMsg pMsg, HttpServletResponse pResp) throws IOException {
    // reset clears the status, headers and buffered body so the error replaces partial output. It
    // throws IllegalStateException once the response is committed.
    pResp.reset();
    pResp.setStatus(pStatus);
    pResp.setContentType("application/json; charset=UTF-8");
    pResp.setCharacterEncoding("UTF-8");
    Writer vWriter = pResp.getWriter();
    // For example, this produces {"error":"Service 'x' unknown."}.
    new JsonSerializer(vWriter).startObject().key("error").valString(pMsg.readAsTextFormat(false)).endObject();
    vWriter.flush();
  }

}
