package eu.velvevo.transform.img;

import java.io.File;
import java.io.InputStream;

/**
 * Une image source et ses propriétés annexes.
 */
public interface IImgSrc {

  /** @return le fichier de l'image, ou null si elle n'est accessible que par flux. */
  File getFile() throws Exception;

  /**
   * TfmFlashProps reads this stream without closing it and relies on close() to release it.
   */
  InputStream getInputStream() throws Exception;

  /** @return la taille en octets, ou -1 si inconnue. */
  long getWeight() throws Exception;

  /** @return la taille (en pixels) des plus petits caractères lisibles de l'image, 0 si inconnue. */
  float getLimitCharSize() throws Exception;

  /** @return la taille (en pixels) des caractères courants de l'image, 0 si inconnue. */
  float getStandardCharSize() throws Exception;

  boolean isRotateForbidden() throws Exception;

  /** Libère les flux ouverts. */
  void close();

}
