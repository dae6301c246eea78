package eu.velvevo.core.utils;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

/**
 * Sequencer persistent qui travaille en 2 bits par valeur avec les 4 états de {@link EValueState}.<br>
 * La valeur la plus petite est 1 (pour qu'un id>0 puisse toujours être considéré comme valide), elle occupe les bits 0 et 1 de l'octet 1 du fichier
 * (l'octet 0 contient le mode).
 */
public class PersistentRecyclableSequencer implements ISequencer {

  /**
   * Mode Persistent
   */
  public static final byte   MODE                             = 2;
  /**
   * Value v sits in byte (v + 3) >>> 2 at bit offset ((v + 3) & 3) << 1, so value 1 lands in byte
   * 1 at bits 0-1, value 5 in byte 2 at bits 0-1 and value 8 in byte 2 at bits 6-7.
   */
  protected static final long DELTA_FIRSTBYTE_FIRSTVALUE      = 3;
  /**
   * Byte 0 of the file holds the mode, so value bytes start at file offset 1.
   */
  protected static final int  OFFSET_FIRSTVALUE               = 1;

  /**
   * All four 2-bit slots are 0b00, which is the inUse code, so a zero byte means four values in
   * use.
   */
  protected static final byte BYTE_ALL_INUSE                  = 0;

  /**
   * Tous les éléments de l'octet sont recyclables.
   */
  protected static final byte BYTE_ALL_RECYCLABLE             = 
      EValueState.recyclable.set(
      EValueState.recyclable.set(
      EValueState.recyclable.set(
      EValueState.recyclable.set(
      (byte) 0
      , 0)
      , 2)
      , 4)
      , 6);

  /**
   * This is read when each buffer field is initialised, so a change only affects sequencers and GC
   * cycles created afterwards.
   */
  public static int           sBuffferSize                    = 64*1024;

  /** Chemin du fichier de la séquence ou null si séquence fermée. */
  protected Path              fFile;
  /** Taille du fichier de la séquence. */
  protected long              fFileSize;
  /** SeekableByteChannel permettant d'effectuer des read/write sur le fichier avec un RamBuffer. */
  protected SeekableByteChannel fByteChannel;

  /** Label de l'état d'un id de la séquence. */
  public enum EValueState {
    /** L'identifiant est utilisé. */
    inUse     (0b00),
    /** L'identifiant est considéré comme inutilisé mais pas encore libéré. */
    freeable  (0b01),
    /** L'identifiant est libéré, il deviendra recyclable au prochain passage du GC. */
    freed     (0b10),
    /** L'identifiant est recyclable. */
    recyclable(0b11);

    protected int  fValue;
    protected boolean  fB1;
    protected boolean  fB2;

    /** Récupère et renvoie l'état représenté par le byte pByte à partir du bit pOffset. */
    public static EValueState get(byte pByte, int pOffset) {
      // The mask keeps two bits, so only 0 to 3 can come out and the default branch cannot be
      // reached.
      switch(pByte >>> pOffset & 0b11) {
      case 0: return inUse;
      case 1: return freeable;
      case 2: return freed;
      case 3: return recyclable;
      default: throw new ScException("Impossible case");
      }
    }

    EValueState(int pValue){
      fValue = pValue;
      fB1 = (pValue & 0b01) == 0b01;
      fB2 = (pValue & 0b10) == 0b10;
    }

    /** Positionne les 2 bits à partir du bit pOffset suivant cet état dans le byte pByte. */
    public byte set(byte pByte, int pOffset) {
      // The bits are cleared as well as set, so the result does not depend on what was at that
      // slot before.
      if(fB1) pByte |=  0b01<<pOffset;
      else pByte &= ~(0b01<<pOffset);
      if(fB2) pByte |=  0b01<<(++pOffset);
      else pByte &= ~(0b01<<(++pOffset));
      return pByte;
    }

  }

  /**
   * This holds the part of the file that starts at fRamOffset. Position and limit also act as the
   * read cursor for fillFreeValuePool, and that cursor is kept between calls.
   */
  protected ByteBuffer fRam = ByteBuffer.allocate(sBuffferSize);
  protected long               fRamOffset;

  /**
   * Pool entries from fNextFreeValueOffset to fCountFreeValues - 1 are marked inUse on disk but
   * have not been handed out yet. revertFreeValuePool resets those that are inside the current RAM
   * window back to recyclable.
   */
  protected long[]                 fFreeValues;
  protected int                    fCountFreeValues;
  protected int                    fNextFreeValueOffset;

  /**
   * At most one GC cycle runs at a time. Closing it sets fRestartFindHoles so that the next pool
   * fill rescans from byte 1 and picks up values the GC has made recyclable.
   */
  protected GarbageCollectorCycle  fRunningGC;
  protected boolean                fRestartFindHoles;

  /**
   * A cycle goes through these steps: markAsUsed every live value, then loop getNextValueToFree /
   * markAsFreed, then close. A freeable value becomes freed here, and the following cycle turns
   * freed into recyclable. A value that is not marked used and is inUse becomes freeable. A value
   * is only reused after at least two cycles in which it was not marked used.
   */
  public static class GarbageCollectorCycle implements Closeable {

    protected PersistentRecyclableSequencer fSeq;
    protected final long                    fMaxValue;
    protected final long                    fMaxFileOffset;
    protected ByteBuffer                    fUsedFlag;
    protected long                          fCurrentValue;
    protected ByteBuffer                    fGcRam        = ByteBuffer.allocate(sBuffferSize);
    protected long                          fGcRamOffset;
    /** Position (relative au buffer) du premier octet modifié du buffer courant */
    protected int                           fGcRamFirstDirty;
    /** Position (relative au buffer) du dernier octet modifié du buffer courant */
    protected int                           fGcRamLastDirty;

    /**
     * @param pSeq la séquence
     * @param pMaxValue la valeur maximum traitée par le GC
     * @param pDirectMemory true si le buffer des valeurs utilisées doit être du direct memory
     */
    public GarbageCollectorCycle(PersistentRecyclableSequencer pSeq, long pMaxValue, boolean pDirectMemory){
      fSeq = pSeq;
      // One bit per value, indexed directly by value number. Bit 0 of byte 0 is never used because
      // values start at 1.
      long vBytes = (pMaxValue >>> 3) + 1;
      // A ByteBuffer is indexed by int. Past this size the range is truncated, and values above
      // fMaxValue are left untouched by the cycle.
      if(vBytes >= Integer.MAX_VALUE) {
        LogMgr.publishTrace("Sequence '" + fSeq.fFile + "' is too big, GC will not be applied for bytes from " + (Integer.MAX_VALUE - 1) + " to " + vBytes + ". See "+GarbageCollectorCycle.class.getName(), ILogMsg.LogType.Warning);
        vBytes = Integer.MAX_VALUE - 1;
        fMaxValue = vBytes << 3;
      }else {
        fMaxValue = pMaxValue;
      }
      // This is the last file byte holding values up to fMaxValue. For example, fMaxValue 8 gives
      // (8 + 3) >>> 2 = 2.
      fMaxFileOffset = (fMaxValue + 3) >>> 2;
      fUsedFlag = pDirectMemory ? ByteBuffer.allocateDirect((int)vBytes) : ByteBuffer.allocate((int)vBytes);
      // -1 means the marking phase is still open. After the first getNextValueToFree, markAsUsed
      // throws.
      fCurrentValue = -1L;
    }

    /**
     * Marque l'id pValue comme "in use". Doit être appelé avant le premier appel à {@link #getNextValueToFree()}.
     */
    public void markAsUsed(long pValue) {
      // Values that are out of range are ignored silently rather than rejected.
      if(pValue < 1 || pValue > fMaxValue) return;
      if(fCurrentValue != -1) throw new ScException("Mark used values step is already finished!");
      int vOffset = (int)(pValue >>> 3);
      byte vByte = fUsedFlag.get(vOffset);
      vByte |= 0b01 << (int)(pValue & 0b111);
      fUsedFlag.put(vOffset, vByte);
    }

    protected boolean xIsMarkedAsUsed(long pValue) {
      return (fUsedFlag.get((int)(pValue >>> 3)) & 0b01 << (int)(pValue & 0b111)) != 0;
    }

    /**
     * Avance dans les id jusqu'au prochain à libérer et le renvoie, en mettant à jour au passage l'état des id parcourus selon leur marquage.
     * Utiliser {@link #markAsFreed(long)} pour signaler qu'un id a bien été collecté. Renvoie -1 quand on a atteint la fin de la plage.
     */
    public long getNextValueToFree() {
      synchronized (fSeq) {
        // Once the range is exhausted, further calls keep returning -1. close relies on this.
        if(fCurrentValue > fMaxValue) return -1;
        if(fCurrentValue == -1) {
          // The scan starts at file byte 1, which is value 1, with fCurrentValue 0 so that the first
          // increment gives 1.
          fGcRamOffset = 1;
          fCurrentValue = 0;
          fGcRamFirstDirty = -1;
          fSeq.fetchRamBuffer(fGcRam, fGcRamOffset);
          fGcRam.flip();
        }else {
          // This is the slot index of fCurrentValue + 1 within its byte. A non-zero result means the
          // byte returned last still has slots left. Those slots are read from position - 1, since
          // get() has already advanced.
          int vNextOffsetInByte = (int)(fCurrentValue + 1 + 3) & 0b11;
          //Termine les valeurs restantes du dernier octet lu
          if(vNextOffsetInByte > 0 && treatValue(fGcRam.get(fGcRam.position()-1), vNextOffsetInByte)) return fCurrentValue;
        }
        while(true) {
          while(fGcRam.hasRemaining() && fCurrentValue < fMaxValue) {
            if(treatValue(fGcRam.get(), 0)) return fCurrentValue;
          }
          //on a tout traité on prend le buffer d'après
          saveDirtyBuffer();
          // The limit is counted with fMaxFileOffset included, which is why the +1 appears in the
          // limit set below.
          if(fGcRamOffset + fGcRam.limit() > fMaxFileOffset) return -1;
          fGcRamOffset += fGcRam.limit();
          // The buffer is repositioned by hand instead of being cleared, so the limit set on the
          // next line caps the read at fMaxFileOffset.
          fGcRam.position(0);
          if(fGcRamOffset + fGcRam.capacity() > fMaxFileOffset) fGcRam.limit((int)(fMaxFileOffset - fGcRamOffset +1));
          else fGcRam.limit(fGcRam.capacity());
          fSeq.fetchRamBuffer(fGcRam, fGcRamOffset);
          fGcRam.flip();
          // Nothing was read: the file ends before fMaxFileOffset, as in a new sequencer that holds
          // only its mode byte.
          if(!fGcRam.hasRemaining()) return -1;
        }
      }
    }

    /**
     * Écrit pByte à la position pPos du buffer du GC et, s'il y est chargé, dans le ram buffer du
     * pool, qui réécrit toute sa fenêtre.
     */
    protected void putGcByte(int pPos, byte pByte) {
      fGcRam.put(pPos, pByte);
      putIfLoaded(fSeq.fRam, fSeq.fRamOffset, fGcRamOffset + pPos, pByte);
    }

    /**
     * Only the range from the first to the last dirty byte is written back, and this must happen
     * before the buffer is refilled at a new offset.
     */
    protected void saveDirtyBuffer() {
      if(fGcRamFirstDirty>=0) {
        fGcRam.position(fGcRamFirstDirty);
        int vLimit = fGcRam.limit();
        fGcRam.limit(fGcRamLastDirty+1);
        fSeq.saveRamBufferFromPos(fGcRam, fGcRamOffset+fGcRamFirstDirty);
        fGcRam.limit(vLimit);
        fGcRamFirstDirty = -1;
      }
    }

    /**
     * @param pByte octet courant lu dans le sequenceur
     * @param pCurrentOffsetInByte offset dans l'octet
     * @return true si le prochain id à traiter est trouvé
     */
    protected boolean treatValue(byte pByte, int pCurrentOffsetInByte) {
      // fCurrentValue is incremented before each slot is read, so after a return true it is
      // exactly the value to free.
      for(;pCurrentOffsetInByte<=3; ++pCurrentOffsetInByte) {
        fCurrentValue += 1;
        if( fCurrentValue > fMaxValue ) return false;
        EValueState vSt = EValueState.get(pByte, pCurrentOffsetInByte << 1);
        if(xIsMarkedAsUsed(fCurrentValue)) {
          if(vSt != EValueState.inUse) {
            pByte = EValueState.inUse.set(pByte, pCurrentOffsetInByte <<1);
            // The byte being treated is always the one just consumed, so its index is position -
            // 1. Both the re-entry call and the loop call read it there.
            fGcRamLastDirty = fGcRam.position()-1;
            putGcByte(fGcRamLastDirty, pByte);
            if(fGcRamFirstDirty == -1) fGcRamFirstDirty = fGcRamLastDirty;
            // A freeable value that was marked used again is simply restored without a warning. A
            // value in freed or recyclable state may already have been handed out again.
            if(vSt == EValueState.freed || vSt == EValueState.recyclable) {
              LogMgr.publishTrace("Value '"+fCurrentValue+"' in sequence '"+fSeq.fFile+"' marked as used but currently in status : "+vSt, ILogMsg.LogType.Warning);
            }
          }
        }else {
          if(vSt == EValueState.inUse) {
            pByte = EValueState.freeable.set(pByte, pCurrentOffsetInByte <<1);
            fGcRamLastDirty = fGcRam.position()-1;
            putGcByte(fGcRamLastDirty, pByte);
            if(fGcRamFirstDirty == -1) fGcRamFirstDirty = fGcRamLastDirty;
          }else if(vSt == EValueState.freeable) {
            //Valeur libre à collecter
            return true;
          }else if(vSt == EValueState.freed) {
            pByte = EValueState.recyclable.set(pByte, pCurrentOffsetInByte <<1);
            fGcRamLastDirty = fGcRam.position()-1;
            putGcByte(fGcRamLastDirty, pByte);
            if(fGcRamFirstDirty == -1) fGcRamFirstDirty = fGcRamLastDirty;
          }
        }
      }
      return false;
    }

    /**
     * Marque la valeur courante renvoyée par {@link #getNextValueToFree()} comme libérée. Une fois que le GC a terminé il doit obligatoirement appeler {@link #close()}.
     */
    public void markAsFreed(long pValue) {
      synchronized (fSeq) {
        // Only the value returned last can be freed. Its byte is still at position - 1 of the GC
        // buffer.
        if(fCurrentValue != pValue) throw new ScException("Mark value as freed independently of getNextValueToFree() iterator not implemented.");
        fGcRamLastDirty = fGcRam.position()-1;
        byte vByte = fGcRam.get(fGcRamLastDirty);
        // Slot computation: value 6 gives (6 + 3) & 3 = 1, so bits 2-3.
        vByte = EValueState.freed.set(vByte, (int)(pValue + 3 & 3) << 1);
        putGcByte(fGcRamLastDirty, vByte);
        if(fGcRamFirstDirty == -1) fGcRamFirstDirty = fGcRamLastDirty;
      }
    }

    /** @return true si l'id pValue a été marqué comme utilisé (via {@link #markAsUsed(long)}), pIfOutOfBounds s'il dépasse la valeur maximum. */
    public boolean isMarkedAsUsed(long pValue, boolean pIfOutOfBounds) {
      if(pValue < 1) throw new IllegalArgumentException("Value must be >=1: "+pValue);
      if(pValue > fMaxValue) return pIfOutOfBounds;
      return (fUsedFlag.get((int)(pValue>>>3)) & 0b01 << (int)(pValue & 0b111)) != 0;
    }

    public long getMaxValue() {
      return fMaxValue;
    }

    /** Doit être appelé quand on a terminé le GC. Termine le parcours des id et clôt le cycle de GC dans le {@link PersistentRecyclableSequencer}. */
    @Override
    public void close() {
      try {
        // Finishing the walk applies the pending state changes to the rest of the range and
        // flushes the last dirty buffer before the cycle is released.
        while(getNextValueToFree() != -1) {
          //avance tout seul jusqu'à la fin
        }
        fSeq.closeGcCycle(this);
      }catch(Exception x) {
        LogMgr.publishException(x);
      }
    }

  }

  /**
   * The iterator reads through its own buffer and does not lock the sequencer. Values still
   * waiting in the free pool are reported as recyclable, even though they are inUse on disk.
   */
  public class RecyclableSeqIterator {

    /** Buffer utilisé pour l'itération de la séquence. */
    protected ByteBuffer fBuff = ByteBuffer.allocate(4096);
    /** Filtre des états recherchés. */
    protected EnumSet<EValueState> fFilterStates;
    protected long fByteIdx;
    protected int  fByteOffset;
    protected byte fByte;

    /**
     * @param pFilterStates les états recherchés
     * @param pAfter recherche les états à partir de cette valeur, mettre 0 pour partir du début.
     */
    public RecyclableSeqIterator(EnumSet<EValueState> pFilterStates, long pAfter){
      fFilterStates = pFilterStates;
      if(pAfter > 1L) {
        // This lands on the slot of pAfter itself, so pAfter is included. For example, pAfter 6
        // gives 9, which is byte 2 at offset 2.
        long vAfter = pAfter + DELTA_FIRSTBYTE_FIRSTVALUE;
        fByteIdx = vAfter>>>2;
        fByteOffset = (int)(vAfter & 0b11) <<1;
      }else {
        //Le sequenceur commence à la valeur 1, au premier emplacement de l'octet 1 (1+3 = 4 soit 0b100)
        fByteIdx = 1L;
        fByteOffset = 0;
      }
      fetchRamBuffer(fBuff, fByteIdx);
      fBuff.flip();
      //Départ au milieu d'un octet : il faut le lire tout de suite
      if(fByteOffset != 0 && fBuff.hasRemaining()) fByte = fBuff.get();
    }

    /** @return la prochaine valeur à tester, ou -1 si on a atteint la fin */
    public long nextValue() {
      while(true) {
        switch(fByteOffset) {
        case 0: {
          if(!fBuff.hasRemaining()) {
            fBuff.clear();
            fetchRamBuffer(fBuff, fByteIdx);
            fBuff.flip();
            if(!fBuff.hasRemaining()) return -1;
          }
          fByte = fBuff.get();
          // Slot 0 of byte i holds value 4i - 3.
          long vValue = (fByteIdx << 2) - DELTA_FIRSTBYTE_FIRSTVALUE; //par exemple: 5 = (2 << 2) - 3
          fByteOffset = 2;
          if(fFilterStates.contains(isValueInFreePool(vValue) ? EValueState.recyclable : EValueState.get(fByte, 0))) return vValue;
          break;
        }
        case 2: {
          long vValue = (fByteIdx << 2) - DELTA_FIRSTBYTE_FIRSTVALUE + 1; //par exemple: 6 = 5+1
          fByteOffset = 4;
          if(fFilterStates.contains(isValueInFreePool(vValue) ? EValueState.recyclable : EValueState.get(fByte, 2))) return vValue;
          break;
        }
        case 4: {
          long vValue = (fByteIdx << 2) - DELTA_FIRSTBYTE_FIRSTVALUE + 2; //par exemple: 7 = 5+2
          fByteOffset = 6;
          if(fFilterStates.contains(isValueInFreePool(vValue) ? EValueState.recyclable : EValueState.get(fByte, 4))) return vValue;
          break;
        }
        default: { // == 6
          long vValue = (fByteIdx << 2) - DELTA_FIRSTBYTE_FIRSTVALUE + 3; //par exemple: 8 = 5+3
          fByteOffset = 0;
          // Advancing the byte index here keeps the refill in case 0 at the right file offset.
          ++fByteIdx;
          if(fFilterStates.contains(isValueInFreePool(vValue) ? EValueState.recyclable : EValueState.get(fByte, 6))) return vValue;
          break;
        }
        }
      }
    }
  }

  public PersistentRecyclableSequencer(Path pPath) throws Exception {
    this(pPath, 64);
  }

  public PersistentRecyclableSequencer(Path pPath, int pPoolSize) throws Exception {
    // The minimum of 4 lets appendFreeValuePool place at least one full byte of new values.
    if(pPoolSize<4) pPoolSize = 4;
    fFreeValues = new long[pPoolSize];
    fCountFreeValues = 0;
    fNextFreeValueOffset = fCountFreeValues;

    fFile = pPath;
    Files.createDirectories(pPath.getParent());
    // DSYNC makes every write reach the device before it returns, so state changes survive a
    // crash.
    fByteChannel = Files.newByteChannel(pPath, EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.DSYNC));
    fRamOffset = 0L;
    fetchRamBuffer(fRam, fRamOffset);
    // The position is 0 only when the file was empty, because the read filled nothing.
    if(fRam.position() == 0) {
      //rien dans le file: création d'un nouveau file
      fRam.put(MODE);
      fRam.flip();
      while(fRam.hasRemaining()) {
        fByteChannel.write(fRam);
      }
      // The empty RAM window sits at the end of the file, so the first fill goes straight to
      // appending.
      fFileSize = 1;
      fRam.position(1);
      fRam.limit(1);
    }else {
      fRam.flip();
      switch(fRam.get()) {
      //ancien format de séquence simple : conversion
      case 1: initFromSimplePersistSeq(); break;
      case MODE: fFileSize = Files.size(pPath); break;
      default: throw new ScException("PersistentSequencer mode unknown in "+pPath);
      }
    }
  }

  public Path getFilePath(){
    return fFile;
  }

  @Override
  public synchronized long newValue() {
    // Pool slots are only consumed here, under the object lock. On I/O failure the sequencer is
    // closed and reverts what it can.
    if(fNextFreeValueOffset >= fCountFreeValues){
      //on est à la queue du pool, il faut le remplir
      try {
        fCountFreeValues = 0;
        fNextFreeValueOffset = fCountFreeValues;
        fillFreeValuePool();
      }catch (Exception ex) {
        closeSeq();
        throw TunneledException.wrap(ex);
      }
    }
    return fFreeValues[fNextFreeValueOffset++];
  }

  @Override
  public synchronized long getMaxValue() {
    long vMaxOffset = Math.max(1, fFileSize);
    // This returns the last slot of the last byte. For example, a file size of 3 gives 3 * 4 - 3 =
    // 9, although the highest value stored is 8.
    return (vMaxOffset << 2) - DELTA_FIRSTBYTE_FIRSTVALUE;
  }

  public synchronized GarbageCollectorCycle newGcCycle() {
    // A new cycle is refused while one is running; callers get null.
    if(fRunningGC != null) return null;
    //se positionner à la fin (sur le dernier byte)
    //et chercher la dernière val live
    revertFreeValuePool();
    fRam.clear();
    // Only the last buffer-sized block of the file is scanned, looking for the highest byte that
    // is not fully recyclable.
    fRamOffset = Math.max(1, fFileSize - fRam.capacity());
    fetchRamBuffer(fRam, fRamOffset);
    fRam.flip();
    long vMaxValue = (fRamOffset<<2)-DELTA_FIRSTBYTE_FIRSTVALUE;
    int vMaxOffset = fRam.limit()-1;
    while(vMaxOffset >= 0) {
      if(fRam.get(vMaxOffset) != BYTE_ALL_RECYCLABLE) {
        // The GC range ends at the last slot of the last byte that still holds a non-recyclable
        // value. Fully recyclable trailing bytes are skipped.
        vMaxValue = ((fRamOffset+vMaxOffset)<<2) - DELTA_FIRSTBYTE_FIRSTVALUE +3;
        fRam.position(vMaxOffset);
        break;
      }
      --vMaxOffset;
    }
    fRestartFindHoles = false;
    fRunningGC = new GarbageCollectorCycle(this, vMaxValue, false);
    return fRunningGC;
  }

  protected synchronized void closeGcCycle(GarbageCollectorCycle pGcCycle) {
    if(pGcCycle == fRunningGC) {
      fRestartFindHoles = true;
      fRunningGC = null;
    }
  }

  public GarbageCollectorCycle getRunningGc() {
    return fRunningGC;
  }

  @Override
  public synchronized void backup(Path pOut) {
    try {
      Files.copy(fFile, pOut);
    }catch(IOException ex) {
      throw LogMgr.wrapMessage(ex, "Fail to backup "+fFile+" to "+pOut);
    }
  }

  @Override
  public synchronized void backup(OutputStream pOut) throws IOException{
    Files.copy(fFile, pOut);
  }

  @Override
  public synchronized void closeSeq() {
    // A second close does nothing, because fByteChannel is cleared below.
    if(fByteChannel == null) return;
    try {
      revertFreeValuePool();
    }catch(Exception ex) {
      LogMgr.publishException(ex, "Fail to revert free values from the pool in sequence: "+fFile);
    }finally {
      try{
        synchronized (fByteChannel) {
          fByteChannel.close();
        }
      }catch(Exception ex) {
        LogMgr.publishException(ex);
      }finally {
        fByteChannel = null;
        fFile = null;
      }
    }
  }

  public RecyclableSeqIterator newIterator(EnumSet<EValueState> pFilterStates, long pAfter) {
    return new RecyclableSeqIterator(pFilterStates, pAfter);
  }

  /** @return la capacité du pool de valeurs disponibles */
  public int getPoolSize() {
    return fFreeValues.length;
  }

  /**
   * Remplit le pool avec les valeurs recyclables trouvées dans le fichier, puis en agrandissant le fichier si sa fin est atteinte. Le pool doit être vide
   * à l'appel.
   */
  protected void fillFreeValuePool(){
    // The pool must be empty on entry, because it is filled from index 0 up to its capacity.
    assert Thread.holdsLock(this);
    if(fRestartFindHoles) {
      fRamOffset = 1;
      fRam.clear();
      fetchRamBuffer(fRam, fRamOffset);
      fRam.flip();
      fRestartFindHoles = false;
    }
    byte vB;
    boolean vDirty;
    while(true) {
      vDirty = false;
      try {
        while(fRam.hasRemaining()){
          int vPos = fRam.position();
          vB = fRam.get();
          // A byte of 0 is four inUse values and is skipped without being decoded.
          if(vB == 0) continue;
          //offsets 0, 2, 4 puis 6 dans l'octet
          if(EValueState.get(vB, 0) == EValueState.recyclable) {
            //calcul la valeur et l'ajouter au pool
            vB = EValueState.inUse.set(vB, 0);
            putRamByte(vPos, vB);
            if(!vDirty) vDirty = true;
            // This is the same layout mapping: for example, byte 2 slot 0 is value 5.
            fFreeValues[fCountFreeValues++] = ((fRamOffset+vPos)<<2)-DELTA_FIRSTBYTE_FIRSTVALUE;
            if(fCountFreeValues == fFreeValues.length) {
              //Le pool est plein, on sort et on relira cet octet au prochain appel
              fRam.position(fRam.position()-1);
              return;
            }

          }
          if(EValueState.get(vB, 2) == EValueState.recyclable) {
            vB = EValueState.inUse.set(vB, 2);
            putRamByte(vPos, vB);
            if(!vDirty) vDirty = true;
            fFreeValues[fCountFreeValues++] = ((fRamOffset+vPos)<<2)-DELTA_FIRSTBYTE_FIRSTVALUE+1;
            if(fCountFreeValues == fFreeValues.length) {
              fRam.position(fRam.position()-1);
              return;
            }
          }
          if(EValueState.get(vB, 4) == EValueState.recyclable) {
            vB = EValueState.inUse.set(vB, 4);
            putRamByte(vPos, vB);
            if(!vDirty) vDirty = true;
            fFreeValues[fCountFreeValues++] = ((fRamOffset+vPos)<<2)-DELTA_FIRSTBYTE_FIRSTVALUE+2;
            if(fCountFreeValues == fFreeValues.length){
              fRam.position(fRam.position()-1);
              return;
            }

          }
          if(EValueState.get(vB, 6) == EValueState.recyclable) {
            vB = EValueState.inUse.set(vB, 6);
            putRamByte(vPos, vB);
            if(!vDirty) vDirty = true;
            fFreeValues[fCountFreeValues++] = ((fRamOffset+vPos)<<2)-DELTA_FIRSTBYTE_FIRSTVALUE+3;
            // Slot 6 was the last one, so the whole byte is done and nothing needs to be reread.
            if(fCountFreeValues == fFreeValues.length) return;
          }
        }
      }finally {
        if(vDirty) {
          //Des values ont été allouées -> modifié dans le ram buffer
          //S'il reste de la place dans le pool, et qu'il reste de la place dans le ram buffer
          //et que c'est la fin du fichier, on peut tenter d'agrandir dans le fichier
          if(fCountFreeValues < fFreeValues.length && fRam.limit() < fRam.capacity()) {
            if(isReadTail()) {
              int vOldPos = fRam.position();
              fRam.limit(fRam.capacity());
              appendFreeValuePool();
              // The file size grows by exactly the number of bytes appended after the old read
              // position.
              fFileSize += (fRam.position()-vOldPos);
              fRam.limit(fRam.position());
              //Si l'agrandissement ne suffit pas à faire les 4 valeurs, recule d'1 octet pour le 
              //prochain appel quand il se fera dans le dernier octet
              if(fRam.get(fRam.position()-1) != 0) {
                fRam.position(fRam.position()-1);
              }
            }
          }
          // The whole window is written back, including any appended bytes, before values are
          // handed out.
          saveAllRamBufferRestorePos(fRam, fRamOffset);
          return;
        }
      }
      //on a atteint la fin du buffer sans vDirty
      if(isReadTail()) {
        //Le buffer courant est le dernier
        fRamOffset += fRam.limit();
        fRam.clear();
        appendFreeValuePool();
        fFileSize += fRam.position();
        fRam.limit(fRam.position());
        //voir note au dessus...
        if(fRam.get(fRam.position()-1) != 0) {
          fRam.position(fRam.position()-1);
        }
        saveAllRamBufferRestorePos(fRam, fRamOffset);
        return;
      }else {
        //Prendre le prochain buffer
        fRamOffset += fRam.limit();
        fRam.clear();
        fetchRamBuffer(fRam, fRamOffset);
        fRam.flip();
      }
    }
  }

  /**
   * Écrit pByte à la position pPos du ram buffer et, s'il y est chargé, dans le buffer du GC en
   * cours, qui réécrit ses octets modifiés.
   */
  protected void putRamByte(int pPos, byte pByte) {
    fRam.put(pPos, pByte);
    if(fRunningGC != null) putIfLoaded(fRunningGC.fGcRam, fRunningGC.fGcRamOffset, fRamOffset + pPos, pByte);
  }

  /** Écrit pByte dans pBuffer, chargé depuis l'offset pBufferOffset du fichier, s'il contient l'octet pFileOffset. */
  protected static void putIfLoaded(ByteBuffer pBuffer, long pBufferOffset, long pFileOffset, byte pByte) {
    long vPos = pFileOffset - pBufferOffset;
    if(vPos >= 0 && vPos < pBuffer.limit()) pBuffer.put((int)vPos, pByte);
  }

  /** @return true si la valeur pValue se trouve dans le pool de valeurs disponibles, false dans le cas contraire */
  protected boolean isValueInFreePool(long pValue) {
    for(int i=fNextFreeValueOffset; i<fCountFreeValues; ++i) {
      if(fFreeValues[i] == pValue) return true;
    }
    return false;
  }

  /**
   * Rebascule vers le statut recyclable (0b11) les ids du pool qui n'ont pas été renvoyées à un client et qui se trouvent dans le ram buffer courant, puis vide le pool.
   */
  protected void revertFreeValuePool(){
    assert Thread.holdsLock(this);
    int vFirstOffset = -1;
    int vLastOffset = 0;
    while(fNextFreeValueOffset < fCountFreeValues){
      //décalage de la première valeur => +3
      long vOffsetedValue = fFreeValues[fNextFreeValueOffset++]+3;
      int vOffset = (int)((vOffsetedValue >>> 2) - fRamOffset);
      // Pool values from a window that has since been left behind are not reverted, and their
      // slots stay inUse on disk.
      if(vOffset >= 0 && vOffset < fRam.limit()) {
        if(vFirstOffset == -1) vFirstOffset = vOffset;
        vLastOffset = vOffset;
        fRam.put(vOffset, EValueState.recyclable.set(fRam.get(vOffset), (int)(vOffsetedValue&0b11)<<1));
      }

    }
    fCountFreeValues = 0;
    fNextFreeValueOffset = fCountFreeValues;
    if(vFirstOffset != -1) {
      fRam.position(vFirstOffset);
      fRam.limit(vLastOffset+1);
      saveRamBufferFromPos(fRam, fRamOffset+vFirstOffset);
    }
  }

  protected void appendFreeValuePool() {
    do{
      byte vB = 0b0;
      // New bytes get all four consecutive values. When the pool fills, the leftover slots are
      // written as recyclable instead.
      long vNewValue = ((fRamOffset+fRam.position()) << 2) - DELTA_FIRSTBYTE_FIRSTVALUE;
      fFreeValues[fCountFreeValues++] = vNewValue;
      if(fCountFreeValues<fFreeValues.length) {fFreeValues[fCountFreeValues++] = ++vNewValue;}
      else vB = EValueState.recyclable.set(vB, 2);
      if(fCountFreeValues<fFreeValues.length){fFreeValues[fCountFreeValues++] = ++vNewValue;}
      else vB = EValueState.recyclable.set(vB, 4);
      if(fCountFreeValues<fFreeValues.length){fFreeValues[fCountFreeValues++] = ++vNewValue;}
      else vB = EValueState.recyclable.set(vB, 6);

      fRam.put(vB);
    } while(fCountFreeValues<fFreeValues.length && fRam.hasRemaining());
  }

  /**
   * @return true si le ram buffer se termine à la fin du fichier.
   */
  protected boolean isReadTail() {
    // If the window reaches exactly the end of the file, this is the tail.
    return fRamOffset + fRam.limit() == fFileSize;
  }

  protected void fetchRamBuffer(ByteBuffer pBuffer, long pStartOffset) {
    try {
      synchronized (fByteChannel) {
        fByteChannel.position(pStartOffset);
        // Reading stops at end of file or when the buffer is full. The caller checks position to
        // see how much was read.
        while(fByteChannel.read(pBuffer) != -1){
          if(!pBuffer.hasRemaining()) return;
        }
      }
    }catch(IOException ex){
      closeSeq();
      throw TunneledException.wrap(ex);
    }
  }

  protected void saveAllRamBufferRestorePos(ByteBuffer pBuffer, long pStartOffset) {
    int vPos = pBuffer.position();
    pBuffer.position(0);
    saveRamBufferFromPos(pBuffer, pStartOffset);
    pBuffer.position(vPos);
  }

  /**
   * Écrit le contenu du buffer, de sa position à sa limite, dans le fichier à partir de l'offset pStartOffset.
   */
  protected void saveRamBufferFromPos(ByteBuffer pBuffer, long pStartOffset) {
    try {
      synchronized (fByteChannel) {
        fByteChannel.position(pStartOffset);
        while(pBuffer.hasRemaining()) {
          fByteChannel.write(pBuffer);
        }
      }
    }catch(IOException ex){
      closeSeq();
      throw TunneledException.wrap(ex);
    }
  }

  protected void initFromSimplePersistSeq() {
    // récupérer la valeur
    long vLastValueInUse = fRam.getLong() - 1;
    if(vLastValueInUse < 1) vLastValueInUse = 1;
    // on démarre avec un tout inUse
    fRam.clear();
    fRam.put(MODE);
    // Each full byte covers four inUse values. For example, a last value of 9 gives two zero bytes
    // for values 1-8, then a partial byte.
    long vBytesAllInUse = vLastValueInUse >>> 2;
    while(vBytesAllInUse > 0) {
      int vRemain = fRam.remaining();
      if(vRemain <= vBytesAllInUse) {
        while(fRam.hasRemaining()) {
          fRam.put(BYTE_ALL_INUSE);
        }
        saveAllRamBufferRestorePos(fRam, fRamOffset);
        fFileSize += fRam.limit();
        fRamOffset += fRam.limit();
        fRam.clear();
        vBytesAllInUse -= vRemain;
      }else {
        //sortir des while
        while(vBytesAllInUse-- > 0) fRam.put(BYTE_ALL_INUSE);
        break;
      }
    }
    //valeurs restantes en utilisation dans le dernier octet, les suivantes sont recyclables
    switch((int)(vLastValueInUse&0b11)) {
    // Remainder 0 means the inUse bytes cover exactly up to vLastValueInUse + 3, which is slot 3
    // of the last zero byte.
    case 0: 
      fRam.limit(fRam.position());
      break;
    case 1:
      fRam.put(EValueState.recyclable.set(EValueState.recyclable.set(EValueState.recyclable.set((byte)0b0, 2), 4), 6));
      fRam.limit(fRam.position());
      // The position stays on the partial byte so that the first pool fill reads its recyclable
      // slots.
      fRam.position(fRam.position()-1);
      break;
    case 2:
      fRam.put(EValueState.recyclable.set(EValueState.recyclable.set((byte)0b0, 4), 6));
      fRam.limit(fRam.position());
      fRam.position(fRam.position()-1);
      break;
    case 3:
      fRam.put(EValueState.recyclable.set((byte)0b0, 6));
      fRam.limit(fRam.position());
      fRam.position(fRam.position()-1);
      break;
    }
    saveAllRamBufferRestorePos(fRam, fRamOffset);
    fFileSize += fRam.limit();
  }

}
