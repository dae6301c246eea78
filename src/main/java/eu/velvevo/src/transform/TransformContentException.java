package eu.velvevo.src.transform;

/**
 * Échec dû au contenu de la source (et non à l'environnement de la transformation).
 */
public class TransformContentException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * With no message, getMessage returns null.
   */
  public TransformContentException() {
  }

  public TransformContentException(String pMessage) {
    super(pMessage);
  }

}
