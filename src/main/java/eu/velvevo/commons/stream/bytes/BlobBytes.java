/*
 * Wraps an in-memory byte array with an optional content type, and can be read again as a stream.
 */
package eu.velvevo.commons.stream.bytes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Un contenu binaire en mémoire, avec son type.
 */
public class BlobBytes {

  protected byte[] fBytes;

  protected String fContentType;

  public BlobBytes(byte[] pBytes) {
    fBytes = pBytes;
  }

  public long getLength() {
    return fBytes.length;
  }

  /**
   * pEnsureBuffered is ignored; each call gives a new stream that starts at the first byte.
   */
  public InputStream getInputStream(boolean pEnsureBuffered) {
    return new ByteArrayInputStream(fBytes);
  }

  public String getContentType() {
    return fContentType;
  }

  public void setContentType(String pContentType) {
    fContentType = pContentType;
  }

}
