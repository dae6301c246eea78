package eu.velvevo.commons.util.lang;

/**
 * Transporte une exception contrôlée (ou une Error) à travers du code qui ne déclare que des
 * RuntimeException.
 */
public class TunneledException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Protected: instances come from wrap, which never wraps a RuntimeException.
   */
  protected TunneledException(Throwable pCause) {
    super(pCause);
  }

  /**
   * Une RuntimeException est renvoyée telle quelle, toute autre exception est encapsulée.
   */
  public static RuntimeException wrap(Throwable pException) {
    if(pException instanceof RuntimeException)
      return (RuntimeException) pException;
    return new TunneledException(pException);
  }

  /**
   * Renvoie l'exception transportée par un (ou plusieurs) TunneledException, sinon l'exception
   * elle-même.
   */
  public static Throwable unwrap(Throwable pException) {
    Throwable vResult = pException;
    // Unwraps nested layers. It stops at a TunneledException without a cause and returns that
    // exception, not null.
    while(vResult instanceof TunneledException && vResult.getCause() != null)
      vResult = vResult.getCause();
    return vResult;
  }

}
