/*
 * Binary content of known length, readable again through a new stream.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.InputStream;

/**
 * Un contenu binaire relisable.
 */
public interface IBlob {

  long getLength();

  InputStream getInputStream(boolean pEnsureBuffered) throws IOException;

}
