package eu.velvevo.core.user.remote;

import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Users vérifiés par un serveur HTTP en authentification basic : &lt;remoteServer url="..."
 * refreshInterval="ms"/&gt; (les références {propriété} de l'url sont remplacées). Le serveur répond
 * 200 avec les propriétés du user en JSON (ex. la cdaction CurrentUser du service adminUser d'un
 * autre serveur), 401 ou 403 si le mot de passe est refusé.
 */
public class RemoteUserBasicAuthProvider extends RemoteUserProvider<InputStream> {

  protected String fUrl;

  @Override
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    if(pLocalName != "remoteServer")
      return false;
    super.initFromXml(pUri, pLocalName, pQName, pAttributes);
    fUrl = SystemPropsParser.replaceProps(pAttributes.getValue("url"));
    return true;
  }

  @Override
  protected InputStream xCheckPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas) throws Exception {
    HttpURLConnection vCon = openRequest(fUrl, "GET", null);
    // This header is set before getResponseCode sends the request. openRequest has sent nothing
    // yet because no form is given. The value is "account:password" in UTF-8, Base64-encoded.
    vCon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((pAccount + ':' + pPassword).getBytes(StandardCharsets.UTF_8)));
    int vStatus = vCon.getResponseCode();
    if(vStatus == HttpURLConnection.HTTP_OK)
      return vCon.getInputStream();
    // A refused password returns null, which makes the caller forget the cached password. Any
    // other status throws, and the caller reports it as otherFailure.
    if(vStatus == HttpURLConnection.HTTP_UNAUTHORIZED || vStatus == HttpURLConnection.HTTP_FORBIDDEN)
      return null;
    throw LogMgr.newException("Remote user server %s answered %s.", fUrl, vStatus);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected Long xReadUser(String pAccount, InputStream pResponse, IUsersUpdater pUpdater) throws Exception {
    Object vProps = new JsonParser().parseValue(readString(pResponse));
    // A JSON value that is not an object updates nothing and gives no server date.
    if(!(vProps instanceof Map))
      return null;
    if(pUpdater != null)
      pUpdater.updateUser(pAccount, (Map<String, Object>) vProps);
    long vPwdDt = ObjectConverter.getLong(((Map<String, Object>) vProps).get(IUser.PROP_pwdDt));
    // A zero pwdDt becomes null, so onGoodPassword picks the authStamp itself.
    return vPwdDt != 0 ? vPwdDt : null;
  }

}
