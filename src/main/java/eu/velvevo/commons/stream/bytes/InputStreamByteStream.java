/*
 * Adapts an input stream to IByteStream; the caller must call closeStream to close it.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Un flux d'octets lu d'un InputStream, fermé par closeStream.
 */
public class InputStreamByteStream implements IByteStream {

  protected final InputStream fIn;

  public InputStreamByteStream(InputStream pIn) {
    fIn = pIn;
  }

  @Override
  public void writeIn(OutputStream pOut) throws IOException {
    // Copies from the current position, so a second call writes only what remains.
    fIn.transferTo(pOut);
  }

  @Override
  public void closeStream() throws IOException {
    fIn.close();
  }

}
