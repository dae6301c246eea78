package eu.velvevo.commons.user;

/**
 * Renommage du compte d'un user (IUserMgr.getAdapted).
 */
public interface IUsersRenamable {

  /**
   * @return false si pOldAccount est inconnu.
   */
  boolean renameUser(String pOldAccount, String pNewAccount);

}
