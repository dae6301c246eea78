package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Flux de sortie en mémoire dont le contenu écrit se relit autant de fois que voulu.
 */
public class OutputStreamBlob extends ByteArrayOutputStream {

  public InputStream getInputStream(boolean pEnsureBuffered) {
    return new ByteArrayInputStream(buf, 0, count);
  }

  public long getLength() {
    return count;
  }

}
