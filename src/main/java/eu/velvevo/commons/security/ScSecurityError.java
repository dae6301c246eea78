package eu.velvevo.commons.security;

import eu.velvevo.commons.util.lang.ScException;

/**
 * Une action refusée pour raison de sécurité.
 */
public class ScSecurityError extends ScException {

  private static final long serialVersionUID = 1L;

  /**
   * The message goes to ScException unchanged.
   */
  public ScSecurityError(String pMessage) {
    super(pMessage);
  }

}
