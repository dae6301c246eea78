package eu.velvevo.commons.user;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Gestionnaire des users. Les services optionnels (IUsersBrowser, IUsersSearchByNick...) sont
 * obtenus par getAdapted.
 */
public interface IUserMgr extends IAdaptable {

  /**
   * @return le user de ce compte, ou null.
   */
  IUser getUser(String pAccount);

  IUser getAnonymousUser();

}
