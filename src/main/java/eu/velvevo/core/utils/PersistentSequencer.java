/*
 * Issues increasing long values that survive restarts by keeping a file made of one mode byte
 * followed by a long. Rather than writing on every call, newValue reserves a block of
 * fIncrementStep values by first storing the block's upper bound. After a crash the sequence
 * therefore resumes past any value that was handed out, skipping the rest of the block. closeSeq
 * writes back the exact next value, so a clean shutdown leaves no gap.
 */
package eu.velvevo.core.utils;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

public class PersistentSequencer  implements ISequencer{

  public static final byte MODE = 1;

  /** The file containing the data */
  protected Path fFile;

  /** The increment step */
  protected int fIncrementStep;

  /** The byte buffer used to reach the file */
  protected ByteBuffer fByteBuffer = ByteBuffer.allocate(9);

  /** The byte channel used to reach the file */
  protected SeekableByteChannel fByteChannel;

  /** The last value that has been serialized in the disk. */
  protected long fLastSerializedValue;

  /** The next value i.e. the value that will be returned by newValue */
  protected long fNextValue;

  public PersistentSequencer(Path pPath, long pInitialValue) throws Exception {
    this(pPath, pInitialValue, 64);
  }

  public PersistentSequencer(Path pPath, long pInitialValue, int pIncrementStep) throws Exception {
    fFile = pPath;
    // A step below 1 is raised to 1, which makes every newValue call write to the file.
    fIncrementStep = Math.max(1, pIncrementStep);
    fLastSerializedValue = pInitialValue;
    fNextValue = pInitialValue;
    Files.createDirectories(pPath.toAbsolutePath().getParent());
    // DSYNC makes each content write reach storage before returning, so a reserved bound is stored
    // before any value of its block is returned.
    fByteChannel = Files.newByteChannel(pPath, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.DSYNC));
    // Reads until the 9-byte buffer is full or the file ends; a position still at 0 means the file
    // was empty.
    while (fByteChannel.read(fByteBuffer) != -1) {
      if(!fByteBuffer.hasRemaining()) {
        break;
      }        
    }
    if (fByteBuffer.position() == 0) {
      // ok, the file is empty, we initialize it
      fByteBuffer.put((byte)1);
      fByteBuffer.putLong(fLastSerializedValue);
      fByteBuffer.position(0);
      while(fByteBuffer.hasRemaining()) {
        fByteChannel.write(fByteBuffer);
      }    
    } else {
      fByteBuffer.flip();
      switch (fByteBuffer.get()) {
        case 1: { // Mode normal
          fNextValue = fByteBuffer.getLong();
          fLastSerializedValue = fNextValue;
          break;
        }
        case 2: { // Mode optimisé
          // The value is derived from the file length, and the file is then rewritten in mode 1
          // with that value.
          fNextValue = ((Files.size(pPath)-1) << 2) + 1;
          fLastSerializedValue = fNextValue;
          fByteBuffer.clear();
          fByteBuffer.put((byte)1);
          writeValue(fLastSerializedValue);
          break;
        }
        default: throw new ScException("PersistentSequencer mode unknown in " + pPath);
      }
    }  
  }

  public Path getFilePath() {
    return fFile;
  }

  public synchronized byte[] getSnapshot() {
    // Stores the exact next value rather than the reserved bound, so a file restored from this
    // snapshot resumes without a gap.
    fByteBuffer.putLong(1, fNextValue);
    fByteBuffer.position(0);
    byte[] vResult = new byte[fByteBuffer.limit()];
    fByteBuffer.get(vResult);
    return vResult;
  }

  @Override
  public void backup(Path pOutStream) {
    try {
      Files.write(pOutStream, getSnapshot());
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void backup(OutputStream pOutStream) throws IOException {
    pOutStream.write(getSnapshot());
  }
  
  @Override
  public synchronized void closeSeq() {
    try {
      // Only lowers the stored bound: with step 64, after 10 values issued from 0 the file holds
      // 10 instead of 64.
      if(fNextValue < fLastSerializedValue) {
        writeValue(fNextValue);
        fLastSerializedValue = fNextValue;
      }
      fByteChannel.close();
      fByteChannel = null;
      fFile = null;
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
  
  @Override
  public synchronized long newValue() {
    // With initial value 0 and step 64, the first call writes 64 and returns 0. Calls return 1 to
    // 63 with no I/O, and the call made when fNextValue reaches 64 writes 128.
    if (fNextValue == fLastSerializedValue) {
      try {
        long vNewValue = fLastSerializedValue + fIncrementStep;
        writeValue(vNewValue);
        fLastSerializedValue = vNewValue;
      }
      catch (Exception e) {
        throw TunneledException.wrap(e);
      }
    }
    return fNextValue++;
  }

  @Override
  public synchronized long getMaxValue() {
    // Before any value has been issued from an initial value of 0, this yields -1.
    return (fNextValue-1);
  }

  protected void writeValue(long pNewValue) throws IOException {
    // The absolute put keeps the mode byte at offset 0, and the whole buffer up to its limit is
    // rewritten at the start of the file.
    fByteBuffer.putLong(1, pNewValue);
    fByteBuffer.position(0);
    fByteChannel.position(0);
    while (fByteBuffer.hasRemaining()) {
      fByteChannel.write(fByteBuffer);
    }
  }

}
