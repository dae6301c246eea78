/*
 * Writes a byte stream as the body of a GET response, with its content type and, if a file name is
 * given, an attachment header. The stream is closed after writing, even when writing fails.
 */
package eu.velvevo.core.webdav;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Réponse à un GET : un contenu, son type et, s'il est donné, le nom de fichier proposé au
 * téléchargement.
 */
public class HttpRespGet extends SenderHttpResponseBase {

  protected IByteStream fByteStream;
  protected String fContentType;
  protected String fFileName;

  public HttpRespGet(IByteStream pByteStream, String pContentType, String pFileName) {
    fByteStream = pByteStream;
    fContentType = pContentType;
    fFileName = pFileName;
  }

  public IByteStream getByteStream() {
    return fByteStream;
  }

  @Override
  protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
    pResp.setContentType(fContentType);
    if(fFileName != null)
      pResp.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(fFileName, StandardCharsets.UTF_8).replace("+", "%20"));
    try {
      fByteStream.writeIn(pResp.getOutputStream());
    } finally {
      // The finally block releases the stream even if the client disconnects mid-write.
      fByteStream.closeStream();
    }
  }

}
