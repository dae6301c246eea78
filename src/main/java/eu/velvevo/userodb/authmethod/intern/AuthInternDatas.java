package eu.velvevo.userodb.authmethod.intern;

/**
 * Données en mémoire d'un user de la méthode interne : ses tentatives ratées et le dernier mot de
 * passe accepté.
 */
public class AuthInternDatas {

  /**
   * Failed attempts since the last success or lockout. checkPassword resets it to zero on either.
   */
  protected int fCountAttempts;

  protected String fCheckedPassword;

}
