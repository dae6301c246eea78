package eu.velvevo.commons.user;

/**
 * Recherche d'un user par l'un de ses surnoms.
 */
public interface IUsersSearchByNick {

  /**
   * @param pOrByAccount si aucun surnom ne correspond, cherche aussi un compte de ce nom.
   */
  IUser getUserByNick(String pNick, boolean pOrByAccount);

}
