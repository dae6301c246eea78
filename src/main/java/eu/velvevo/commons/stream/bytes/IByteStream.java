package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Un flux d'octets à écrire une fois dans une sortie.
 */
public interface IByteStream {

  /**
   * Écrit le contenu dans pOut (qui reste ouvert).
   */
  void writeIn(OutputStream pOut) throws IOException;

  /** Libère le contenu. */
  default void closeStream() throws IOException {
  }

}
