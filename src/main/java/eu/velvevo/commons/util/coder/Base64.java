package eu.velvevo.commons.util.coder;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;

/**
 * Codage base 64 selon un alphabet donné, avec remplissage '='.
 */
public class Base64 {

  /** Alphabet standard (RFC 1521). */
  public static final char[] MAP_RFC1521 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /**
   * Ajoute à pOut le codage de pLen octets de pBytes lus à partir de pOffset.
   */
  public static void encode(Appendable pOut, byte[] pBytes, int pOffset, int pLen, char[] pMap) {
    try {
      int vEnd = pOffset + pLen;
      // Each pass turns three input bytes into four characters. A last group of one or two bytes
      // is padded with zero bits and '='. For example, 4 bytes give 8 characters.
      for(int i = pOffset; i < vEnd; i += 3) {
        int vB0 = pBytes[i] & 0xFF;
        int vB1 = i + 1 < vEnd ? pBytes[i + 1] & 0xFF : 0;
        int vB2 = i + 2 < vEnd ? pBytes[i + 2] & 0xFF : 0;
        pOut.append(pMap[vB0 >>> 2]);
        pOut.append(pMap[((vB0 & 0x03) << 4) | (vB1 >>> 4)]);
        pOut.append(i + 1 < vEnd ? pMap[((vB1 & 0x0F) << 2) | (vB2 >>> 6)] : '=');
        pOut.append(i + 2 < vEnd ? pMap[vB2 & 0x3F] : '=');
      }
    } catch(IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Décode une chaine en alphabet standard (RFC 1521) ; les blancs sont ignorés.
   */
  public static byte[] decodeToBytes(String pEncoded) {
    // The MIME decoder uses the standard alphabet only and skips characters outside it, so text
    // encoded with another map does not decode here.
    return java.util.Base64.getMimeDecoder().decode(pEncoded);
  }

}
