package eu.velvevo.commons.stream.bytes;

import java.io.InputStream;

/**
 * Un contenu binaire qui se relit.
 */
public interface IBlob {

  InputStream getInputStream(boolean pEnsureBuffered) throws Exception;

}
