/*
 * Sends an HTTP request described by a map and returns a sender that relays the remote reply. Each
 * security control in the list must answer exactly Boolean.TRUE before any connection is opened.
 * When the remote-content service is set, it opens the connection; otherwise a plain URL
 * connection is used. Headers and body are applied before getResponseCode performs the exchange,
 * and ResponseSender later copies status, type, Location and body into the servlet response.
 */
package eu.velvevo.core.service.remotecontent;

import eu.velvevo.commons.security.IUrlSecurityCtrl;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.httpservlet.SenderHttpResponseBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Envoie une requête HTTP décrite par une map : "url" (ou un alias), "method" (GET par défaut),
 * "headers" (map nom - valeur), "body" (texte envoyé en UTF-8). Chaque contrôle de sécurité doit
 * permettre l'URL. La réponse distante est renvoyée telle quelle par l'émetteur retourné.
 */
public class SendRequest {

	public static final String KEY_url = "url";
	public static final String KEY_method = "method";
	public static final String KEY_headers = "headers";
	public static final String KEY_body = "body";

	protected ISvcRemoteContent fSvcRemoteContent;
	protected List<IUrlSecurityCtrl> fUrlSecurityCtrls;

	public SendRequest() {
	}

	/**
	 * The service serves as the only security control and as the connection opener.
	 */
	public SendRequest(SvcRemoteContent pSvc) {
		fSvcRemoteContent = pSvc;
		fUrlSecurityCtrls = Collections.singletonList(pSvc);
	}

	public void setSvcRemoteContent(ISvcRemoteContent pSvcRemoteContent) {
		fSvcRemoteContent = pSvcRemoteContent;
	}

	public void setUrlSecurityCtrls(List<IUrlSecurityCtrl> pUrlSecurityCtrls) {
		fUrlSecurityCtrls = pUrlSecurityCtrls;
	}

	/**
	 * La requête est envoyée ici ; l'émetteur retourné écrit la réponse distante.
	 */
	@SuppressWarnings("unchecked")
	public Object sendRequest(Map<String, Object> pRequest, IDialog pDialog) throws Exception {
		String vUrl = (String)pRequest.get(KEY_url);
		// GET is used when the method key is absent or maps to null.
		String vMethod = pRequest.get(KEY_method) != null ? (String)pRequest.get(KEY_method) : "GET";
		if(fUrlSecurityCtrls != null){
			for(IUrlSecurityCtrl vCtrl : fUrlSecurityCtrls){
				// Both null and FALSE refuse the request; a single refusing control is enough to
				// throw.
				if(vCtrl.isRequestable(vUrl, vMethod) != Boolean.TRUE){
					throw new ScSecurityError("Request to '" + vUrl + "' not allowed.");
				}
			}
		}
		// The cast assumes the opened connection is HTTP; any other kind fails here.
		HttpURLConnection vCon = (HttpURLConnection)(fSvcRemoteContent != null ? fSvcRemoteContent.openUrlForInternalUse(vUrl) : new URL(vUrl).openConnection());
		vCon.setRequestMethod(vMethod);
		Map<String, Object> vHeaders = (Map<String, Object>)pRequest.get(KEY_headers);
		if(vHeaders != null){
			for(Map.Entry<String, Object> vHeader : vHeaders.entrySet()){
				// String.valueOf turns non-text values into text; a null value is sent as "null".
				vCon.setRequestProperty(vHeader.getKey(), String.valueOf(vHeader.getValue()));
			}
		}
		String vBody = (String)pRequest.get(KEY_body);
		if(vBody != null){
			// setDoOutput must come before getOutputStream, and try-with-resources closes the
			// stream before the response is read.
			vCon.setDoOutput(true);
			try(OutputStream vOut = vCon.getOutputStream()){
				vOut.write(vBody.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Forces the request to be sent and its status read now, so connection errors surface in
		// sendRequest rather than while the response is being written.
		vCon.getResponseCode();
		return new ResponseSender(vCon);
	}

	/**
	 * Renvoie le statut, le type, la redirection et le corps de la réponse distante.
	 */
	public static class ResponseSender extends SenderHttpResponseBase {

		protected HttpURLConnection fCon;

		public ResponseSender(HttpURLConnection pCon) {
			fCon = pCon;
		}

		@Override
		protected void xSendDialogResult(IDialog pDialog, HttpServletRequest pReq, HttpServletResponse pResp) throws Exception {
			// The status was already read in sendRequest, so this call returns the stored value.
			int vStatus = fCon.getResponseCode();
			pResp.setStatus(vStatus);
			if(fCon.getContentType() != null){
				pResp.setContentType(fCon.getContentType());
			}
			if(fCon.getHeaderField("Location") != null){
				pResp.setHeader("Location", fCon.getHeaderField("Location"));
			}
			// For 4xx and 5xx statuses, HttpURLConnection's getInputStream throws, so the error
			// stream is used; it may be null when there is no body, in which case only status and
			// headers are sent.
			InputStream vIn = vStatus >= 400 ? fCon.getErrorStream() : fCon.getInputStream();
			if(vIn != null){
				StreamUtils.write(vIn, pResp.getOutputStream());
			}
		}

	}

}
