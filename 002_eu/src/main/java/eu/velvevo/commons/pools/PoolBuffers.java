package eu.velvevo.commons.pools;

/**
 * Tampons de travail. Un tampon pris par popXxx doit être rendu par la méthode free
 * correspondante.
 */
public class PoolBuffers {

  public static StringBuilder popStringBuilder() {
    return new StringBuilder();
  }

  /**
   * Rend le tampon et renvoie son contenu.
   */
  public static String getStringAndFreeStringBuilder(StringBuilder pBuffer) {
    return pBuffer.toString();
  }

}
