package eu.velvevo.commons.pools;

/**
 * Tampons de travail. Un tampon pris par popXxx doit être rendu par la méthode free
 * correspondante.
 */
public class PoolBuffers {

  public static byte[] popBytes64k() {
    return new byte[65536];
  }

  /**
   * Rend un tampon de popBytes64k (laissé au ramasse-miettes).
   */
  public static void freeBytes(byte[] pBuffer) {
  }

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
