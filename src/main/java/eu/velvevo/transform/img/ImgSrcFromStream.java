/*
 * Wraps an image source that is held either as a file or as a stream that is already open. When a
 * file is set, each getInputStream call closes the previously opened stream and opens a fresh
 * buffered one, so the file can be read any number of times. Otherwise the stored stream is
 * returned as it is, and it can only be read once. close releases whichever stream is currently
 * held.
 */
package eu.velvevo.transform.img;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image lue d'un fichier ou d'un flux.
 */
public class ImgSrcFromStream extends ImgSrcBase {

  /**
   * -1 means not yet computed; getWeight fills it from the file length on first use, so for a
   * stream source it stays -1.
   */
  protected long fWeight = -1;
  protected File fFile;
  protected InputStream fInput;

  protected ImgSrcFromStream() {
  }

  public ImgSrcFromStream(File pFile) {
    fFile = pFile;
  }

  public ImgSrcFromStream(InputStream pInput) {
    fInput = pInput;
  }

  @Override
  public File getFile() throws Exception {
    return fFile;
  }

  @Override
  public long getWeight() throws Exception {
    if(fWeight == -1 && fFile != null)
      fWeight = fFile.length();
    return fWeight;
  }

  /**
   * Un fichier est rouvert à chaque appel ; un flux n'est lisible qu'une fois.
   */
  @Override
  public InputStream getInputStream() throws Exception {
    if(getFile() != null) {
      close();
      fInput = new BufferedInputStream(new FileInputStream(getFile()));
      return fInput;
    }
    return xGetOriginalInputStream();
  }

  protected InputStream xGetOriginalInputStream() throws Exception {
    return fInput;
  }

  @Override
  public void close() {
    try {
      if(fInput != null)
        fInput.close();
    } catch(IOException e) {
      // Rien à faire.
    }
    fInput = null;
  }

}
