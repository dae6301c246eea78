package eu.velvevo.core.user.remote;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser.EInvalidAuthCause;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.util.coder.ObjectConverter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;

/**
 * Authentification de users par un serveur distant. Le dernier mot de passe accepté d'un user est
 * gardé dans ses RemoteCachedDatas et n'est revérifié auprès du serveur qu'au-delà de
 * fRefreshInterval ms. T est la réponse du serveur à une authentification réussie.
 */
public abstract class RemoteUserProvider<T> {

  /** Jeton donné par le serveur distant à l'authentification (ex. le TGT d'un serveur CAS). */
  public static final String PROP_remoteToken = UserProps.declareUserPropKey("remoteToken");

  /** Négatif : un mot de passe accepté n'est plus revérifié. */
  protected long fRefreshInterval = 5 * 60 * 1000;

  /**
   * Ce qu'un user a obtenu de sa dernière authentification : le mot de passe accepté, son
   * authStamp, et le jeton du serveur.
   */
  public static class RemoteCachedDatas {
    /**
     * fCheckedPassword, fAuthStamp and fRemoteToken are set and cleared together. A non-zero
     * fAuthStamp therefore comes with a non-null password.
     */
    protected String fCheckedPassword;
    protected long fAuthStamp;
    /**
     * Zero means never checked or invalidated, and it forces the next check to the server.
     */
    protected long fLastCheck;
    protected String fRemoteToken;

    /**
     * @param pRemoteAuthStamp la date d'authentification donnée par le serveur, sinon un nouvel
     *          authStamp est pris si le mot de passe a changé.
     */
    protected void onGoodPassword(String pCheckedPassword, Long pRemoteAuthStamp, Object... pOptions) {
      // A server date always wins. Otherwise the authStamp only changes when the password changes,
      // so existing stamps stay valid across rechecks.
      if(pRemoteAuthStamp != null && pRemoteAuthStamp != 0)
        fAuthStamp = pRemoteAuthStamp;
      else if(fAuthStamp == 0 || !pCheckedPassword.equals(fCheckedPassword))
        fAuthStamp = System.currentTimeMillis();
      fCheckedPassword = pCheckedPassword;
      fLastCheck = System.currentTimeMillis();
    }

    /**
     * Le mot de passe gardé, refusé par le serveur, est oublié avec son authStamp et son jeton.
     */
    protected void onWrongPassword(String pCheckedPassword, Object... pOptions) {
      // A wrong attempt with another password leaves the accepted one cached.
      if(pCheckedPassword.equals(fCheckedPassword)) {
        fCheckedPassword = null;
        fAuthStamp = 0;
        fRemoteToken = null;
      }
    }

    public Long getAuthStamp() {
      return fAuthStamp != 0 ? fAuthStamp : null;
    }

    public String getRemoteToken() {
      return fRemoteToken;
    }
  }

  /**
   * @param pUpdater s'il est donné, reçoit les propriétés du user envoyées par le serveur.
   * @return null si le mot de passe est accepté.
   */
  public EInvalidAuthCause checkPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater, Object... pOptions) {
    // Holding the user's datas lock means concurrent checks for one user query the server only
    // once, and see a consistent cache.
    synchronized(pDatas) {
      if(pPassword.equals(pDatas.fCheckedPassword) && !isRecheckNeeded(pDatas))
        return null;
      try {
        T vResponse = xCheckPassword(pAccount, pPassword, pDatas);
        if(vResponse == null) {
          pDatas.onWrongPassword(pPassword, pOptions);
          return EInvalidAuthCause.invalidPassword;
        }
        pDatas.onGoodPassword(pPassword, xReadUser(pAccount, vResponse, pUpdater), pOptions);
        return null;
      } catch(Exception e) {
        LogMgr.publishException(e, "Remote authentication of '%s' failed.", pAccount);
        return EInvalidAuthCause.otherFailure;
      }
    }
  }

  /**
   * Un authStamp est valide s'il est celui du mot de passe gardé, que le serveur accepte encore.
   */
  public EInvalidAuthCause checkAuthStamp(String pAccount, long pAuthStamp, RemoteCachedDatas pDatas, IUser pUser, IUsersUpdater pUpdater) {
    synchronized(pDatas) {
      // No stamp, or a different one, is refused without calling the server.
      if(pDatas.fAuthStamp == 0 || pDatas.fAuthStamp != pAuthStamp)
        return EInvalidAuthCause.invalidPassword;
      // The lock is reentrant, so this nested call on pDatas does not block. fCheckedPassword is
      // not null here because fAuthStamp is non-zero.
      return checkPassword(pAccount, pDatas.fCheckedPassword, pDatas, pUser, pUpdater);
    }
  }

  /**
   * La prochaine vérification interrogera le serveur.
   */
  public void invalidateCache(RemoteCachedDatas pDatas) {
    synchronized(pDatas) {
      pDatas.fLastCheck = 0;
    }
  }

  /**
   * Lit un élément de configuration de ce provider.
   * 
   * @return false si l'élément n'est pas le sien.
   */
  public boolean initFromXml(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    String vRefresh = pAttributes.getValue("refreshInterval");
    // The default is 300000 ms (5 min). Subclasses call this first and then return true for their
    // own element.
    if(vRefresh != null)
      fRefreshInterval = ObjectConverter.getLong(vRefresh);
    return false;
  }

  protected boolean isRecheckNeeded(RemoteCachedDatas pDatas) {
    // && binds before ||. Take an interval of 300000 with the last check at T: the server is asked
    // again once the time passes T + 300000. A negative interval only rechecks after
    // invalidateCache.
    return pDatas.fLastCheck == 0 || fRefreshInterval >= 0 && pDatas.fLastCheck + fRefreshInterval < System.currentTimeMillis();
  }

  /**
   * @return la réponse du serveur si le mot de passe est accepté, null s'il est refusé.
   */
  protected abstract T xCheckPassword(String pAccount, String pPassword, RemoteCachedDatas pDatas) throws Exception;

  /**
   * Lit la réponse d'une authentification réussie.
   * 
   * @return la date d'authentification donnée par le serveur, ou null.
   */
  protected abstract Long xReadUser(String pAccount, T pResponse, IUsersUpdater pUpdater) throws Exception;

  /**
   * Ouvre une requête HTTP ; pForm (application/x-www-form-urlencoded) est envoyé s'il est donné.
   */
  protected static HttpURLConnection openRequest(String pUrl, String pMethod, String pForm) throws Exception {
    HttpURLConnection vCon = (HttpURLConnection) new URL(pUrl).openConnection();
    vCon.setRequestMethod(pMethod);
    // Connect limit 10 s, read limit 30 s.
    vCon.setConnectTimeout(10000);
    vCon.setReadTimeout(30000);
    if(pForm != null) {
      vCon.setDoOutput(true);
      vCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Writing the body commits the headers. Headers must be set before this, or before
      // getResponseCode when there is no form.
      try (OutputStream vOut = vCon.getOutputStream()) {
        vOut.write(pForm.getBytes(StandardCharsets.UTF_8));
      }
    }
    return vCon;
  }

  protected static String readString(InputStream pIn) throws Exception {
    // The stream is closed even if reading fails.
    try (InputStream vIn = pIn) {
      return new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

}
