package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Flux de sortie en mémoire dont le contenu écrit se relit autant de fois que voulu.
 */
public class OutputStreamBlob extends ByteArrayOutputStream implements IBlob, IByteStream {

  public InputStream getInputStream(boolean pEnsureBuffered) {
    // Reads buf up to count without copying the bytes.
    return new ByteArrayInputStream(buf, 0, count);
  }

  public long getLength() {
    return count;
  }

  @Override
  public void writeIn(OutputStream pOut) throws IOException {
    writeTo(pOut);
  }

  @Override
  public void closeStream() {
    // A new empty array lets the old content be reclaimed. The length is then 0.
    buf = new byte[0];
    count = 0;
  }

}
