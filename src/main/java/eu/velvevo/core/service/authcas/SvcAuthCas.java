/*
 * CAS single sign-on service built on the user self-management flow that also plugs into a session
 * manager. startSvc derives the ticket validation URL from the server URL and CAS version. When a
 * session manager service code is configured, startSvc registers this service as a session plugin,
 * and also as an action-log enricher if single logout is on. Through those hooks, a session's
 * volatile user is exposed as IUser, and logout or timeout events drop the session's ticket. The
 * setters are read only by startSvc, so they must run before it.
 */
package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implémente un SSO avec CAS 2.0 ou 3.0 
 *
 */
public class SvcAuthCas extends SvcUserSelfMgr implements ISessionMgr.ISessionPlugin<IUser>, ISessionMgr.IEnrichActLog{
  
  public final static String KEY_SESSIONDATAS_casST = "casST";  // Référence au service ticket utilisé pour logger le compte sur CAS
  public final static String KEY_SESSIONDATAS_volatileUser = "volatileUser";  //Reference à l'individu VolatileUser
  
  public static enum ECasVersion{
    v2_0, v3_0;
    /**
     * A prefix match on the major version: "3.0" gives v3_0, "2.1" gives v2_0 and "4.0" gives
     * null; a null argument throws NullPointerException.
     */
    public static ECasVersion getVersion(String pVersion){
      if(pVersion.startsWith("2.")) return v2_0; 
      if(pVersion.startsWith("3.")) return v3_0;
      return null;
    }
  }
  
  protected String fCasServerUrl;
  protected ECasVersion fCasVersion;
  protected URL fCasValidateUrl;
  
  protected String fSessionMgrSvcCd;
  protected ISessionMgr<ISession> fSessionMgr;
  /**
   * Maps a service ticket to its account, and also acts as the single-logout switch. Every access
   * is synchronized on the map itself.
   */
  protected Map<String, String> fSLOSTcasScAccountMap;    // Si non null : on la SingleLogOut est activée
  
  
  public ISessionMgr<ISession> getSessionMgr(){
    return fSessionMgr;
  }
  
  public URL getCasValidateUrl(){
    return fCasValidateUrl;
  }

  /**
   * Retourne false si aucun sessionMgr n'est défini.
   * Sinon, cherche le compte associé au token et ferme la session correspondante, puis retourne true.
   */
  public boolean logOutFromCasServer(String pServiceToken){
    // Without a session manager there is no session to close, so false is returned.
    if(fSessionMgr == null) return false;
    String vAccount;
    synchronized (fSLOSTcasScAccountMap) {
      vAccount = fSLOSTcasScAccountMap.get(pServiceToken);
    }
    // An unknown ticket is still treated as handled and returns true.
    if(vAccount == null) return true;
    List<ISession> vSessions = fSessionMgr.getSessionsForAccount(vAccount);
    // Only the first session whose stored ticket matches is closed.
    for(ISession vSession : vSessions){
      String vST = (String)vSession.getExtraDatas(KEY_SESSIONDATAS_casST);
      if(vST != null && vST.equals(pServiceToken)){
        vSession.closeSession();
        break;
      }
    }
    return true;
  }

  public boolean isSLOEnabled(){
    return fSLOSTcasScAccountMap != null;
  }

  @Override
  public void startSvc() {
    try{
      // Example: a server URL ending in /cas with v3_0 gives /cas/p3/serviceValidate, and with
      // v2_0 gives /cas/serviceValidate.
      switch(fCasVersion){
        case v2_0: fCasValidateUrl = new URL(fCasServerUrl + "/serviceValidate"); break;
        case v3_0: fCasValidateUrl = new URL(fCasServerUrl + "/p3/serviceValidate"); break;
        default: throw new ScException("Unknown CAS version");
      }
    }catch(Exception e){
      // Any failure here, including the unknown-version case, is rethrown with the configured
      // server URL in its message.
      throw LogMgr.wrapMessage(e, "Invalid CAS server URL: " + fCasServerUrl);
    }
    // Si on a une ref vers un sessionMgr, on l'init
    if(fSessionMgrSvcCd != null){
      fSessionMgr = ((ISessionMgrHandler)getUniverse().getService(fSessionMgrSvcCd)).getSessionMgr();
      fSessionMgr.addPlugin(this);
      // The enricher is only needed with single logout, because its sole work is removing tickets
      // from the single-logout map.
      if(isSLOEnabled()){
        fSessionMgr.addEnrichActLog(this);
      }
    }else if(fSLOSTcasScAccountMap != null){
      // Single logout closes sessions through the session manager, so enabling it without one is
      // rejected at start.
      throw new ScException("Config error : CAS SLO feature need a sessionMgr.");
    }
  }
  
  @Override
  public ISvcDialog newDialog() {
    return new SvcAuthCasDialog(this);
  }
  
  public void setCasServerUrl(String pCasUrl){
    fCasServerUrl = pCasUrl;
  }
  
  public void setCasVersion(ECasVersion pCasVersion){
    fCasVersion = pCasVersion;
  }
  
  public void setSessionMgrSvcCd(String pSessionMgrSvcCd){
    fSessionMgrSvcCd = pSessionMgrSvcCd;
  }
  
  public void setSLOEnabled(boolean pSLOEnabled){
    // Each call with true replaces the map with a new empty one, dropping any tickets already
    // recorded.
    fSLOSTcasScAccountMap = (pSLOEnabled ? new HashMap<String, String>() : null);
  }

  // IEnrichActLog
  @Override
  public Object[] enrichLogAct(ISession pSession, IActLogType pType, Object[] pProps) {
    // On logout or timeout the session's ticket is removed from the map, so ended sessions leave
    // no entry behind; the log properties are returned unchanged.
    if(pType == ISession.ACTLOGTYPE_sessionLogout || pType == ISession.ACTLOGTYPE_sessionTimeout){
      String vServiceTicket = (String)pSession.getExtraDatas(KEY_SESSIONDATAS_casST);
      if(vServiceTicket != null) {
        synchronized (fSLOSTcasScAccountMap) {
          fSLOSTcasScAccountMap.remove(vServiceTicket);
        }
      }
    }
    return pProps;
  }

  // ISessionMgr.ISessionPlugin
  @Override
  public Class<IUser> getAdaptableClass() {
    return IUser.class;
  }

  @Override
  public IUser getAdaptable(ISession pSession) {
    // Returns the volatile user stored by CreateSessionCASMainStep, or null for sessions opened
    // for a user found in the user manager.
    return (IUser)pSession.getExtraDatas(KEY_SESSIONDATAS_volatileUser);
  }

}
