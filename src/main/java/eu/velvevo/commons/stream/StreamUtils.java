package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Copies de flux.
 */
public class StreamUtils {

  /** Un flux vide. */
  public static final InputStream EMPTY_INPUTSTREAM = InputStream.nullInputStream();

  /**
   * Copie pIn dans pOut, puis ferme pIn (pOut reste ouvert).
   */
  public static void write(InputStream pIn, OutputStream pOut) throws IOException {
    // try-with-resources closes pIn even when the copy throws.
    try(InputStream vIn = pIn) {
      vIn.transferTo(pOut);
    }
  }

  /**
   * Copie pIn dans pOut, puis ferme pIn.
   */
  public static void write(Reader pIn, Appendable pOut) throws IOException {
    try(Reader vIn = pIn) {
      char[] vBuf = new char[8192];
      // A read of -1 ends the loop. Each chunk is appended as a String of exactly the chars read.
      for(int vRead; (vRead = vIn.read(vBuf)) >= 0;)
        pOut.append(new String(vBuf, 0, vRead));
    }
  }

}
