package eu.velvevo.core.session;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;

import java.util.List;

/**
 * Gestionnaire de sessions.
 */
public interface ISessionMgr<S extends ISession> {

  /**
   * Opens a new session for pUser; LoginMainStep calls this once per successful login.
   */
  S createSession(IUser pUser);

  /**
   * @return la session de cet id, ou null si elle est inconnue, fermée ou expirée.
   */
  S getSession(String pSessionId);

  /**
   * An account may have several open sessions.
   */
  List<S> getSessionsForAccount(String pAccount);

  void addPlugin(ISessionPlugin<?> pPlugin);

  void addEnrichActLog(IEnrichActLog pEnrichActLog);

  /**
   * Adapte une session à T (ISession.getAdapted).
   */
  public interface ISessionPlugin<T> {

    /**
     * The class under which this plugin answers ISession.getAdapted.
     */
    Class<T> getAdaptableClass();

    T getAdaptable(ISession pSession);
  }

  /**
   * Complète les données tracées d'une activité de session (fermeture, expiration).
   */
  public interface IEnrichActLog {

    Object[] enrichLogAct(ISession pSession, IActLogType pType, Object[] pProps);
  }

}
