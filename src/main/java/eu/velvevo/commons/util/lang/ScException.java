package eu.velvevo.commons.util.lang;

/**
 * Exception non contrôlée du framework. Sa description est en général portée par LogMgr.
 */
public class ScException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers need not declare it, and TunneledException.wrap returns it unchanged.
   */
  public ScException() {
  }

  public ScException(String pMessage) {
    super(pMessage);
  }

  public ScException(Throwable pCause) {
    super(pCause);
  }

  public ScException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }

}
