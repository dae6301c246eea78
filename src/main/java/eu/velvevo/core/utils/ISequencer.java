package eu.velvevo.core.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Source of long ids: newValue hands out the next one, getMaxValue the highest handed out.
 */
public interface ISequencer {

  public long newValue();

  /**
   * Return the max id that has been created. 
   */
  public long getMaxValue();
  
  public void backup(Path pOutStream);
  public void backup(OutputStream pOutStream) throws IOException ;

  public void closeSeq();
}
