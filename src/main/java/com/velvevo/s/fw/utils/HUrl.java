package com.velvevo.s.fw.utils;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Codage des URLs.
 */
public class HUrl {

  /**
   * Décode les séquences %xx (octets dans l'encodage pEncoding) de pUri entre pStart et pEnd. Un
   * '+' reste un '+'.
   */
  public static String decodeURI(String pUri, int pStart, int pEnd, String pEncoding) {
    try {
      // URLDecoder would turn '+' into a space. Escaping it to %2B first makes it decode back to a
      // literal '+'.
      return URLDecoder.decode(pUri.substring(pStart, pEnd).replace("+", "%2B"), pEncoding);
    } catch(UnsupportedEncodingException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Code une valeur de paramètre d'URL (les espaces deviennent %20).
   */
  public static String hEncodeParam(String pValue, String pEncoding) {
    try {
      // URLEncoder writes a space as '+' and a literal '+' as %2B, so only spaces are changed
      // here. For example, "a b+c" gives "a%20b%2Bc".
      return URLEncoder.encode(pValue, pEncoding).replace("+", "%20");
    } catch(UnsupportedEncodingException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Code en %xx (octets dans l'encodage pEncoding) les caractères qui ne peuvent figurer dans une
   * URL ; les délimiteurs (/ ? & = # ...) et les séquences %xx existantes restent.
   */
  public static String hEncodeUrlQueryString(String pUrl, String pEncoding) {
    try {
      StringBuilder vBuf = new StringBuilder(pUrl.length());
      // Steps by code point, so a surrogate pair is encoded as one character rather than as two
      // broken halves.
      for(int i = 0; i < pUrl.length(); i = pUrl.offsetByCodePoints(i, 1)) {
        int vCp = pUrl.codePointAt(i);
        // Only ASCII is kept as is; '%' is in the list so that existing %xx sequences are not
        // encoded a second time.
        if(vCp < 128 && (Character.isLetterOrDigit(vCp) || "-._~:/?#[]@!$&'()*+,;=%".indexOf(vCp) >= 0))
          vBuf.append((char) vCp);
        else
          for(byte vByte : new String(Character.toChars(vCp)).getBytes(pEncoding))
            vBuf.append(String.format("%%%02X", vByte & 0xFF));
      }
      return vBuf.toString();
    } catch(UnsupportedEncodingException e) {
      throw TunneledException.wrap(e);
    }
  }

}
