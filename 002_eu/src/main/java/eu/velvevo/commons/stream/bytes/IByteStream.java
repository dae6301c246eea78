package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Un flux d'octets à écrire dans une sortie.
 */
public interface IByteStream {

  void writeIn(OutputStream pOut) throws IOException;

}
