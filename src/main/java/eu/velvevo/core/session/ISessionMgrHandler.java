package eu.velvevo.core.session;

/**
 * Un service qui tient un gestionnaire de sessions.
 */
public interface ISessionMgrHandler {

  /**
   * LoginMainStep casts the service named by sessionMgr to this type.
   */
  ISessionMgr<ISession> getSessionMgr();

}
