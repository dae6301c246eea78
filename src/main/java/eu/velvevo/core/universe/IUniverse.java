package eu.velvevo.core.universe;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;

/**
 * Un univers : l'ensemble des services, du gestionnaire de users et des cadres d'exécution chargés
 * depuis une configuration XML.
 */
public interface IUniverse {

  /**
   * @return le service de ce code, ou null.
   */
  IService getService(String pSvcCode);

  /**
   * @return le gestionnaire de users, ou null si l'univers n'en déclare pas.
   */
  IUserMgr getUserMgr();

  /**
   * @return le user de ce compte, ou null (aussi pour un compte null ou sans gestionnaire de users).
   */
  IUser getUser(String pAccount);

  /**
   * Frame declared under this code; steps skip frames that are not HTTP servlets.
   */
  IExecFrame getExecFrame(String pCode);

  /**
   * @throws ScSecurityError si l'utilisateur courant (ThreadUser) n'a pas la permission.
   */
  void checkPermission(IPermission pPermission);

  /**
   * Trace une activité : un dialogue ou les données (Object[]) d'un évènement.
   */
  void logActivity(IActLogType pType, Object pDatas);

  /**
   * Le listener sera appelé à chaque évènement pCodeEvent de l'univers.
   */
  void addUniverseEventListener(String pCodeEvent, IUnivEventListener pListener);

  /**
   * Ouvre, pour le thread courant, la session de chaque service qui en gère une
   * ({@link IThreadSession}). À refermer par {@link #endThreadSession()}.
   */
  void startThreadSession();

  /**
   * Ends in reverse order. A failing service is published and the remaining services still end.
   */
  void endThreadSession();

  /**
   * Les opérations réservées au chargement et au cycle de vie de l'univers.
   */
  public interface IUniverseInternal extends IUniverse {

    /**
     * Declaration order is start order. Redeclaring a code replaces the service but keeps its
     * original position.
     */
    void declareService(String pSvcCode, IService pService);

    void setUserMgr(IUserMgr pUserMgr);

    void declareExecFrame(String pCode, IExecFrame pExecFrame);

    /**
     * Calls every listener registered for pCodeEvent, each isolated from the others' failures.
     */
    void fireUniverseEvent(String pCodeEvent, Object pFrom, Object... pOptions);

  }

}
