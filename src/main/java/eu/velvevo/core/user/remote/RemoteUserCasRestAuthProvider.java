/*
 * Checks an account's password against the REST API of a CAS server and confirms that the
 * validation names the same account. xCheckPassword makes three requests in order: it gets a
 * ticket-granting URL, exchanges it for a service ticket, then validates that ticket. It stores
 * the last path segment of the ticket-granting URL as the remote token and hands the validation
 * body to xReadUser. xReadUser only checks the cas:user element. The URL and service come from the
 * casServer element, so initFromXml must have read it before any check.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUsersUpdater;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Users vérifiés par l'API REST d'un serveur CAS : &lt;casServer url="https://cas/cas"
 * service="..." refreshInterval="ms"/&gt;. Le mot de passe donne un TGT (POST /v1/tickets, 201 et son
 * url en Location ; 400, 401 ou 403 s'il est refusé), le TGT un ticket de service (POST sur l'url du
 * TGT), que /serviceValidate valide pour ce compte. Le TGT est le jeton du user (PROP_remoteToken).
 */
public class RemoteUserCasRestAuthProvider extends RemoteUserProvider<InputStream> {

  /**
   * Captures the first cas:user text without surrounding whitespace; for example "<cas:user> acct1
   * </cas:user>" gives "acct1".
   */
  protected static final Pattern CAS_USER = Pattern.compile("<cas:user>\\s*([^<]*?)\\s*</cas:user>");

  protected String fCasUrl;

  protected String fService;

  @Override
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    // Any other element returns false, so the caller can offer it to other readers; the super call
    // reads refreshInterval.
    if(pLocalName != "casServer")
      return false;
    super.initFromXml(pUri, pLocalName, pQName, pAttributes);
    fCasUrl = SystemPropsParser.replaceProps(pAttributes.getValue("url"));
    fService = SystemPropsParser.replaceProps(pAttributes.getValue("service"));
    return true;
  }

  @Override
  protected InputStream xCheckPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas) throws Exception {
    // Statuses 400, 401 and 403 return null, which checkPassword treats as a refused password. Any
    // status other than 201 with a Location header throws, and that is reported as otherFailure.
    HttpURLConnection vCon = openRequest(fCasUrl + "/v1/tickets", "POST", "username=" + encode(pAccount) + "&password=" + encode(pPassword));
    int vStatus = vCon.getResponseCode();
    if(vStatus == 400 || vStatus == HttpURLConnection.HTTP_UNAUTHORIZED || vStatus == HttpURLConnection.HTTP_FORBIDDEN)
      return null;
    String vTgtUrl = vCon.getHeaderField("Location");
    if(vStatus != HttpURLConnection.HTTP_CREATED || vTgtUrl == null)
      throw LogMgr.newException("CAS server %s answered %s to a ticket granting request.", fCasUrl, vStatus);
    vCon = openRequest(vTgtUrl, "POST", "service=" + encode(fService));
    if(vCon.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw LogMgr.newException("CAS server %s answered %s to a service ticket request.", fCasUrl, vCon.getResponseCode());
    // The trim drops any trailing newline the server adds after the service ticket.
    String vSt = readString(vCon.getInputStream()).trim();
    vCon = openRequest(fCasUrl + "/serviceValidate?ticket=" + encode(vSt) + "&service=" + encode(fService), "GET", null);
    if(vCon.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw LogMgr.newException("CAS server %s answered %s to a ticket validation.", fCasUrl, vCon.getResponseCode());
    // The token is set only after all three requests succeed; for example, a Location ending in
    // "/tickets/TGT-1-x" gives "TGT-1-x".
    pDatas.fRemoteToken = vTgtUrl.substring(vTgtUrl.lastIndexOf('/') + 1);
    return vCon.getInputStream();
  }

  /**
   * La validation doit désigner ce compte.
   */
  @Override
  protected Long xReadUser(String pAccount, InputStream pResponse, IUsersUpdater pUpdater) throws Exception {
    String vResponse = readString(pResponse);
    Matcher vMatcher = CAS_USER.matcher(vResponse);
    // A missing element, or a different account, throws instead of returning, so checkPassword
    // reports otherFailure, not invalidPassword.
    if(!vMatcher.find() || !vMatcher.group(1).equals(pAccount))
      throw LogMgr.newException("CAS ticket validation failed for '%s' : %s", pAccount, vResponse);
    // Returning null means the server gives no authentication date, so onGoodPassword keeps the
    // current authStamp unless the password changed.
    return null;
  }

  /**
   * Uses form encoding, so a space becomes "+" and "&" becomes "%26".
   */
  protected static String encode(String pValue) {
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

}
