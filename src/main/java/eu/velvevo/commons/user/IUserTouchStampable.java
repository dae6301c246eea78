package eu.velvevo.commons.user;

/**
 * Un user dont chaque modification est datée.
 */
public interface IUserTouchStampable {

  /**
   * @return l'instant (ms) de la dernière modification, ou null.
   */
  Long getTouchStamp();

}
