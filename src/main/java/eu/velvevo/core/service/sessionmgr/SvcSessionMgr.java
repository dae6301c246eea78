/*
 * Keeps user sessions in memory, keyed by a random URL-safe id, and closes those idle longer than
 * fTimeoutInMs. Nothing in this class runs on a timer. A session expires only when isAlive runs,
 * which happens on lookup, on per-account listing and for every session before each creation.
 * Closing removes the session from the shared map and logs an activity whose properties each
 * registered IEnrichActLog may extend in turn. Registered plugins supply adapted objects for a
 * session by class, and getUser falls back to the universe's user for the account.
 */
package eu.velvevo.core.service.sessionmgr;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service gestionnaire de sessions, en mémoire. Une session expire après fTimeoutInMs sans accès ;
 * sa fermeture ou son expiration est tracée (IUniverse.logActivity) avec les données des
 * IEnrichActLog. Sans dialogue.
 */
public class SvcSessionMgr extends SvcBase implements ISessionMgr<ISession>, ISessionMgrHandler {

  /**
   * A single generator draws the id bytes for every createSession call.
   */
  protected static final SecureRandom sRandom = new SecureRandom();

  /**
   * Idle limit, 30 minutes by default (30 * 60000 = 1,800,000 ms); the loader may replace it.
   */
  protected long fTimeoutInMs = 30 * 60000L;

  /**
   * Open sessions by id; isAlive and close treat presence in this map as the session being open.
   */
  protected final Map<String, Session> fSessions = new ConcurrentHashMap<>();

  /**
   * Copy-on-write lists let sessions iterate plugins and enrichers while new ones are being added.
   */
  protected final List<ISessionPlugin<?>> fPlugins = new CopyOnWriteArrayList<>();

  protected final List<IEnrichActLog> fEnrichActLogs = new CopyOnWriteArrayList<>();

  public void setTimeoutInMs(long pTimeoutInMs) {
    fTimeoutInMs = pTimeoutInMs;
  }

  @Override
  public ISessionMgr<ISession> getSessionMgr() {
    return this;
  }

  @Override
  public ISvcDialog newDialog() {
    return null;
  }

  @Override
  public ISession createSession(IUser pUser) {
    // Les sessions expirées sont fermées au passage.
    for(Session vSession : fSessions.values())
      vSession.isAlive();
    // 24 random bytes encode to 32 URL-safe Base64 characters without padding (8 groups of 3
    // bytes, 4 characters each).
    byte[] vId = new byte[24];
    sRandom.nextBytes(vId);
    // pUser must not be null; only its account is kept.
    Session vSession = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(vId), pUser.getAccount());
    fSessions.put(vSession.fId, vSession);
    return vSession;
  }

  @Override
  public ISession getSession(String pSessionId) {
    Session vSession = pSessionId != null ? fSessions.get(pSessionId) : null;
    // Unknown, closed and expired ids all give null, and looking up an expired id closes and logs
    // that session.
    if(vSession == null || !vSession.isAlive())
      return null;
    // Only successful lookups refresh the idle clock; a new session starts from the field
    // initializer.
    vSession.fLastAccess = System.currentTimeMillis();
    return vSession;
  }

  @Override
  public List<ISession> getSessionsForAccount(String pAccount) {
    List<ISession> vResult = new ArrayList<>();
    for(Session vSession : fSessions.values()) {
      // The account test runs first, so only this account's expired sessions are closed here.
      // Listing does not refresh their idle clock.
      if(vSession.fAccount.equals(pAccount) && vSession.isAlive())
        vResult.add(vSession);
    }
    return vResult;
  }

  @Override
  public void addPlugin(ISessionPlugin<?> pPlugin) {
    fPlugins.add(pPlugin);
  }

  @Override
  public void addEnrichActLog(IEnrichActLog pEnrichActLog) {
    fEnrichActLogs.add(pEnrichActLog);
  }

  protected class Session implements ISession {

    protected final String fId;
    protected final String fAccount;
    /**
     * Volatile so that a refresh made by one request thread is seen by expiry checks in another.
     */
    protected volatile long fLastAccess = System.currentTimeMillis();
    protected final Map<String, Object> fExtraDatas = new ConcurrentHashMap<>();

    protected Session(String pId, String pAccount) {
      fId = pId;
      fAccount = pAccount;
    }

    @Override
    public String getSessionId() {
      return fId;
    }

    @Override
    public String getAccount() {
      return fAccount;
    }

    @Override
    public IUser getUser() {
      // An IUser supplied by a plugin takes precedence over the universe's lookup by account.
      IUser vUser = getAdapted(IUser.class);
      return vUser != null ? vUser : getUniverse().getUser(fAccount);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      for(ISessionPlugin<?> vPlugin : fPlugins) {
        // Plugins are tried in registration order, and the first non-null adaptable wins. The
        // class must be exactly pInterface, so a plugin declaring a subtype or supertype does not
        // match.
        if(vPlugin.getAdaptableClass() == pInterface) {
          Object vResult = vPlugin.getAdaptable(this);
          if(vResult != null)
            return (T) vResult;
        }
      }
      return null;
    }

    @Override
    public Object getExtraDatas(String pKey) {
      return fExtraDatas.get(pKey);
    }

    @Override
    public void setExtraDatas(String pKey, Object pValue) {
      if(pValue == null)
        fExtraDatas.remove(pKey);
      else
        fExtraDatas.put(pKey, pValue);
    }

    @Override
    public void closeSession() {
      close(ACTLOGTYPE_sessionLogout);
    }

    /**
     * @return false si la session est fermée, ou expirée (elle est alors fermée).
     */
    protected boolean isAlive() {
      // An expired session is closed with the timeout log type before the check, so the result
      // already reflects that close.
      if(System.currentTimeMillis() - fLastAccess > fTimeoutInMs)
        close(ACTLOGTYPE_sessionTimeout);
      // Identity check: false once this instance has left the map, whatever closed it.
      return fSessions.get(fId) == this;
    }

    protected void close(IActLogType pType) {
      // remove(key, value) succeeds for one caller only, so a concurrent logout and expiry log a
      // single activity.
      if(!fSessions.remove(fId, this))
        return;
      // The properties form a flat key/value array starting with the account; each enricher
      // receives the previous array and returns the one passed on.
      Object[] vProps = { "account", fAccount };
      for(IEnrichActLog vEnrich : fEnrichActLogs)
        vProps = vEnrich.enrichLogAct(this, pType, vProps);
      getUniverse().logActivity(pType, vProps);
    }
  }

}
