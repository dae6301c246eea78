package eu.velvevo.core.session;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Une session ouverte pour un user, jusqu'à sa fermeture ou son expiration. getAdapted passe par les
 * plugins du gestionnaire de sessions.
 */
public interface ISession extends IAdaptable {

  /**
   * Activity types for a closed or expired session; IEnrichActLog can add data to them.
   */
  IActLogType ACTLOGTYPE_sessionLogout = IActLogType.newType("sessionLogout");
  IActLogType ACTLOGTYPE_sessionTimeout = IActLogType.newType("sessionTimeout");

  String getSessionId();

  String getAccount();

  /**
   * @return le user de la session : celui d'un plugin (IUser), sinon celui du compte dans l'univers.
   */
  IUser getUser();

  /**
   * Data kept with the session under a key, or null when none is set.
   */
  Object getExtraDatas(String pKey);

  /**
   * Une valeur null retire la donnée.
   */
  void setExtraDatas(String pKey, Object pValue);

  void closeSession();

}
