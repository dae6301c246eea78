/*
 * Maps file extensions to mime types and back, using pairs given to the constructor. A shared
 * default instance covers common office, web, image and video formats.
 */
package eu.velvevo.commons.mime;

import java.util.HashMap;
import java.util.Map;

/**
 * Correspondance entre extensions de fichier et types mime.
 */
public class MimeMgr {

  protected static final MimeMgr sDefault = new MimeMgr(
      "pdf", "application/pdf", "odt", "application/vnd.oasis.opendocument.text",
      "ods", "application/vnd.oasis.opendocument.spreadsheet", "odp", "application/vnd.oasis.opendocument.presentation",
      "odg", "application/vnd.oasis.opendocument.graphics", "odf", "application/vnd.oasis.opendocument.formula",
      "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
      "rtf", "application/rtf", "txt", "text/plain", "html", "text/html", "xhtml", "application/xhtml+xml", "xml", "text/xml",
      "mml", "application/mathml+xml", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "svg", "image/svg+xml",
      "swf", "application/x-shockwave-flash", "flv", "video/x-flv", "mp4", "video/mp4", "webm", "video/webm");

  protected Map<String, String> fMimeByExt = new HashMap<>();

  /**
   * When several extensions share one mime type, the first pair given wins.
   */
  protected Map<String, String> fExtByMime = new HashMap<>();

  /**
   * @param pExtMimes extension, type mime, extension, type mime...
   */
  public MimeMgr(String... pExtMimes) {
    // The array must hold an even count; with an odd count, pExtMimes[i + 1] throws.
    for(int i = 0; i < pExtMimes.length; i += 2) {
      fMimeByExt.put(pExtMimes[i], pExtMimes[i + 1]);
      fExtByMime.putIfAbsent(pExtMimes[i + 1], pExtMimes[i]);
    }
  }

  /**
   * Returns the one shared instance built from the table above.
   */
  public static MimeMgr getDefaultMimeMgr() {
    return sDefault;
  }

  /**
   * @param pExt l'extension, avec ou sans point.
   * @return null si l'extension est inconnue.
   */
  public String searchMimeFromExt(String pExt) {
    // Only the query is lower-cased, so stored extensions must be lower-case to match. For
    // example, ".PDF" becomes "pdf" and gives "application/pdf".
    return fMimeByExt.get((pExt.startsWith(".") ? pExt.substring(1) : pExt).toLowerCase());
  }

  /**
   * @return l'extension précédée d'un point, ou null si le type est inconnu.
   */
  public String searchExtFromMime(String pMime) {
    int vParams = pMime.indexOf(';');
    // Parameters after ';' are dropped, so "text/html; charset=UTF-8" gives ".html". The lookup is
    // case-sensitive.
    String vExt = fExtByMime.get((vParams < 0 ? pMime : pMime.substring(0, vParams)).trim());
    return vExt != null ? "." + vExt : null;
  }

}
