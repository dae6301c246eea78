package eu.velvevo.commons.pools;

/**
 * Tampons de travail. Un tampon pris par popXxx doit être rendu par la méthode free
 * correspondante.
 */
public class PoolBuffers {

  /**
   * Every call allocates a new 65536-byte array; hand it back through freeBytes when done.
   */
  public static byte[] popBytes64k() {
    return new byte[65536];
  }

  public static byte[] popBytes4096() {
    return new byte[4096];
  }

  /**
   * Rend un tampon de popBytes64k ou popBytes4096 (laissé au ramasse-miettes).
   */
  public static void freeBytes(byte[] pBuffer) {
  }

  /**
   * Pair with getStringAndFreeStringBuilder, which returns the content.
   */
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
