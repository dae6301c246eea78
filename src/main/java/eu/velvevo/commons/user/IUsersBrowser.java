package eu.velvevo.commons.user;

import java.util.Iterator;

/**
 * Parcours des users d'un gestionnaire.
 */
public interface IUsersBrowser {

  Iterator<IUser> listAllUsers();

  int countAllUsers();

  /**
   * @param pType null pour tous les types.
   * @param pFromGroups null pour ne pas filtrer sur l'appartenance à des groupes.
   */
  Iterator<IUser> listUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively);

  Iterator<IUser> listUsersStartWith(String pFirstChars, IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively);

  /**
   * Takes the same filters as listUsers: a null type or null groups leaves that filter off.
   */
  int countUsers(IUser.EUserType pType, String[] pFromGroups, boolean pFromGroupRecursively);

}
