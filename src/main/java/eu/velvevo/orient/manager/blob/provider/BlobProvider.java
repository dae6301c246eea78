/*
 * Hands out unique relative paths for new blobs under a root folder and keeps a metas file that
 * records, for each pool subfolder, a two-byte blob count and the next name not yet reserved. The
 * whole metas file is held in a heap buffer of 9-byte records. newBlobPath reserves a block of
 * names in one pool and persists the end of that block at once, then serves names from memory
 * until the block is used up. startProvider must run after the setters and before any other call;
 * the periodic run, forceSynch and closeProvider write the buffer back to the file. Most methods
 * that touch the buffer or the reservation state synchronize on the instance.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.timer.CyclicLauncher;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.tools.dump.DbFiles;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlobProvider implements IBlobProvider, Runnable {
  /**
   * Scales the per-pool blob cap: a pool accepts new names only while its count is below pool
   * count times this value, so with 3 pools and 20 each pool may hold up to 60.
   */
  public static int sRatioOfBlobsOnPools = 20;

  protected static final char[] BASECHARS = { '0', '1','2','3','4','5','6','7','8','9', 'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z' };
  /**
   * Maps an ASCII char to its base-36 digit value, or -1 when the char is not one of BASECHARS.
   */
  protected static final byte[] CHARVALUE = new byte[128];
  static {
    Arrays.fill(CHARVALUE, (byte)-1);
    for(byte i = 0; i < BASECHARS.length; i++) {
      CHARVALUE[BASECHARS[i]] = i;
    }
  }
  protected static final char LAST_CHAR = BASECHARS[BASECHARS.length - 1];
  protected static final char CHAR_NULL = ' '; // pads the unused bytes of a blob name in the metas

  protected static final int INDEX_BLOBCOUNT_SIZE = 2;
  protected static final int INDEX_BLOBNAME_SIZE = 7;
  /**
   * Size of one pool record in the metas: 2 count bytes followed by 7 name bytes, so pool i starts
   * at byte i * 9.
   */
  protected static final int INDEX_BLOBPOOL_SIZE = INDEX_BLOBCOUNT_SIZE + INDEX_BLOBNAME_SIZE;


  /**
   * Appends the pool index in base 36 with the most significant digit first; index 0 gives "0" and
   * 37 gives "11". The 6-char buffer bounds how many digits fit.
   */
  public static void appendBlobPoolName(int pBlobPoolIdx, StringBuilder pToAppend) {
    int vBuffIdx = 6;
    char[] vBuff = new char[vBuffIdx];
    int vBase = BASECHARS.length;
    do {
      int vMod = pBlobPoolIdx % vBase;
      vBuff[--vBuffIdx] = BASECHARS[vMod];
      pBlobPoolIdx = (pBlobPoolIdx - vMod) / vBase;
    }
    while(pBlobPoolIdx > 0);
    pToAppend.append(vBuff, vBuffIdx, vBuff.length - vBuffIdx);
  }

  /**
   * Advances the base-36 name ending at pDigitOffset by one step of that digit and resets every
   * later char to '0'. A 'z' carries to the previous digit. A carry past the first char (a '/' or
   * offset -1) resets all chars and appends a '0', so "z" becomes "00" and "zz" becomes "000".
   */
  public static void incrementBlobName(StringBuilder pBlobPath, int pDigitOffset) {
    char vC = pDigitOffset < 0 ? '/' : pBlobPath.charAt(pDigitOffset);
    if(vC == '/') {
      for (int i = pDigitOffset + 1; i < pBlobPath.length(); i++) {
        pBlobPath.setCharAt(i, BASECHARS[0]);
      }
      pBlobPath.append(BASECHARS[0]);
    }
    else if(vC == LAST_CHAR) {
      incrementBlobName(pBlobPath, pDigitOffset - 1);
    }
    else {
      pBlobPath.setCharAt(pDigitOffset, BASECHARS[CHARVALUE[vC] + 1]);
      for (int i = pDigitOffset + 1; i < pBlobPath.length(); i++) {
        pBlobPath.setCharAt(i, BASECHARS[0]);
      }
    }
  }

  /**
   * Parses a name as base 36, most significant digit first, so "10" gives 36; throws ScException
   * on any char outside BASECHARS.
   */
  public static long blobNameToNumber(CharSequence pBlobName) {
    long vResult = 0;
    for (int i = 0; i < pBlobName.length(); i++) {
      char vC = pBlobName.charAt(i);
      int vV = CHARVALUE[vC];
      if(vV < 0) throw new ScException("Character not allowed : '" + vC + "' in '" + pBlobName + "'.");
      vResult *= BASECHARS.length; vResult += vV;
    }
    return vResult;
  }


  protected Path fBlobRoot;
  protected String fProviderId;
  protected String fPrefixPath;

  protected boolean fAllowCheckSumDb = true;
  protected boolean fAllowConsumption = true;

  protected Path fMetasFile;
  protected FileChannel fMetasChannel;
  protected ByteBuffer fMetasDatas;
  /**
   * Set by every write into fMetasDatas and cleared by flushMetas, so unchanged metas are not
   * rewritten.
   */
  protected boolean fMetasDirty;

  /**
   * Path the next newBlobPath call returns; empty when no block of names is reserved.
   */
  protected StringBuilder fNextBlobPath = new StringBuilder(24);
  /**
   * Pool holding the current reservation, and the pool where the next reservation scan starts.
   */
  protected int fNextBlobPoolIdx;
  /**
   * First name past the reserved block, already stored in the metas; reaching it ends the
   * reservation.
   */
  protected String fNextBlobFreeName;

  public BlobProvider() {
  }

  /**
   * Must be called before {@link #startProvider(BlobStMgr)}
   */
  public synchronized void setBlobRoot(Path pBlobRoot) {
    // Settings are frozen once the metas channel is open.
    if(fMetasChannel != null) throw new ScException("BlobProvider already started!");
    fBlobRoot = pBlobRoot;
  }

  /**
   * Must be called before {@link #startProvider(BlobStMgr)}
   */
  public synchronized void setMetasFile(Path pMetasFile) {
    if(fMetasChannel != null) throw new ScException("BlobProvider already started!");
    if(!pMetasFile.toString().endsWith(DbFiles.sBlobsMetasExt)) throw new ScException("Blobs metas file must end by '" + DbFiles.sBlobsMetasExt + "' : " + pMetasFile);
    fMetasFile = pMetasFile;
  }

  /**
   * Must be called before {@link #startProvider(BlobStMgr)}
   */
  public synchronized void setProviderId(String pProviderId) {
    if(fMetasChannel != null) throw new ScException("BlobProvider already started!");
    fProviderId = pProviderId;
    fPrefixPath = fProviderId + "/";
  }

  public void setAllowCheckSumDb(boolean pAllowCheckSumDb) {
    fAllowCheckSumDb = pAllowCheckSumDb;
  }

  public void setAllowConsumption(boolean pAllowConsumption) {
    fAllowConsumption = pAllowConsumption;
  }

  @Override
  public synchronized void startProvider(BlobStMgr pBlobStMgr) {
    // A second start is ignored while the channel is open.
    if(fMetasChannel != null) return;
    try{

      // Check the root blobs folder exists
      if(!Files.isDirectory(fBlobRoot)) {
        // The blob folder and the metas file must both exist or both be absent; a mismatch is
        // fatal rather than starting with counts and names that do not match the folders.
        if(Files.exists(fMetasFile))  throw LogMgr.newException("Inconsistent datas : blob folder '" + fBlobRoot + "' do not exist but blobs metas files '" + fMetasFile + "' exist !", ILogMsg.LogType.FatalError);
        Files.createDirectories(fBlobRoot);
      }
      else {
        if(!Files.exists(fMetasFile)) throw LogMgr.newException("Inconsistent datas : Blob folder '" + fBlobRoot + "' exist but blobs metas files '" + fMetasFile + "' do not exist !", ILogMsg.LogType.FatalError);
      }

      // Open metas file
      fMetasChannel = FileChannel.open(fMetasFile, StandardOpenOption.READ,StandardOpenOption.WRITE , StandardOpenOption.CREATE);
      int vSize = (int)fMetasChannel.size();
      // Spare room for 16 more pool records so addBlobPool rarely has to reallocate; the limit
      // marks the bytes that hold real records.
      fMetasDatas = ByteBuffer.allocate(vSize + INDEX_BLOBPOOL_SIZE * 16);
      fMetasDatas.limit(vSize);
      while(fMetasDatas.position() < vSize) fMetasChannel.read(fMetasDatas);
    }
    catch(IOException e) {
      throw LogMgr.wrapMessage(e, "Start BlobProvider failed : " + fBlobRoot);
    }

    // Registers run so the metas are flushed periodically.
    CyclicLauncher.get().addLauncher(this, 1);
  }

  @Override
  public synchronized String newBlobPath() {
    try {
      // Reserves a fresh block when none is active.
      if(fNextBlobPath.length() == 0) reserveForNewBlobs();
      String vNewPath = fNextBlobPath.toString();
      // The count is raised when the name is handed out, before any file exists.
      updateCountBlob(fNextBlobPoolIdx, 1);
      incrementBlobName(fNextBlobPath, fNextBlobPath.length() - 1);
      // Skips device names such as con or com1 that the increment may produce.
      adjustName(fNextBlobPath);
      // When the next name equals the stored free name, the block is spent and the next call
      // reserves again.
      if(isNextBlogFreeNameReached()) fNextBlobPath.setLength(0);
      return vNewPath;
    }
    catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public boolean deleteBlobPath(String pPath) {
    // Paths of another provider are rejected before any count changes.
    if(fPrefixPath != null && !pPath.startsWith(fPrefixPath)) return false;
    Path vP = getBlob(pPath);
    if(vP == null) return false;
    try {
      synchronized (this) {
        // The count is lowered before the delete is attempted, under the lock that guards the
        // metas buffer.
        updateCountBlob(getBlobPoolIdx(pPath), -1);
      }
      Files.delete(vP);
      return true;
    }
    catch(NoSuchFileException e) {
      LogMgr.publishException(e, "Blob not found : " + pPath, ILogMsg.LogType.Warning);
    }
    catch(IOException e) {
      LogMgr.publishException(e, "Delete blob failed : " + pPath, ILogMsg.LogType.Warning);
    }
    return false;
  }

  @Override
  public Path getBlob(String pPath) {
    if(fPrefixPath != null && !pPath.startsWith(fPrefixPath)) return null;
    // Strips the provider prefix and resolves the rest, pool folder then name, under the root.
    return fBlobRoot.resolve(pPath.substring(fPrefixPath.length()));
  }

  @Override
  public synchronized void forceSynch() {
    try {
      flushMetas();
      fMetasChannel.close();
      // Nulling the field before reopening means a failed open leaves the provider seen as not
      // started.
      fMetasChannel = null;
      fMetasChannel = FileChannel.open(fMetasFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
    }
    catch(IOException e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public synchronized ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    // Only checks that the provider is started; it adds no messages and returns null.
    if(fMetasChannel == null) throw new ScException("BlobProvider not started");
    return null;
  }

  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    // The root is added only when the matching allow flag is set. The list is created lazily, so a
    // null list with nothing to add comes back as null.
    switch(pUsage) {
      case consumption:
        if(fAllowConsumption) {
          if(pList == null) pList = new ArrayList<>();
          pList.add(fBlobRoot);
        }
        break;
      case checkSumDb:
        if(fAllowCheckSumDb) {
          if(pList == null) pList = new ArrayList<>();
          pList.add(fBlobRoot);
        }
        break;
    }
    return pList;
  }

  @Override
  public synchronized void closeProvider() {
    try {
      if(fMetasChannel == null) return;
      try {
        CyclicLauncher.get().removeLauncher(this);
        // Stores the current next name as the pool's free name, so the unused rest of the block is
        // served again after a restart instead of skipped.
        if(fNextBlobPath.length() > 0) {
          fMetasDatas.position(fNextBlobPoolIdx * INDEX_BLOBPOOL_SIZE);
          writeBlobName(getBlobName(fNextBlobPath));
        }
        flushMetas();
      }
      finally {
        // The channel and buffer are dropped even if the flush fails, which marks the provider as
        // closed.
        fMetasChannel.close();
        fMetasChannel = null;
        fMetasDatas = null;
      }
    }
    catch(Exception e) {
      LogMgr.publishException(e, "Close BlobProvider failed: " + fBlobRoot);
    }
  }

  @Override
  public void deleteProvider() {
    // Closing first removes the periodic flush and nulls the channel, so run cannot write the
    // metas file again after it is deleted.
    closeProvider();

    try {
      if(Files.exists(fBlobRoot)) PathUtils.deletePath(fBlobRoot);
    }
    catch(Exception e) {
      LogMgr.publishException(e, "Delete blobs failed : " + fBlobRoot);
    }

    try {
      Files.deleteIfExists(fMetasFile);
    }
    catch(Exception e) {
      LogMgr.publishException(e, "Delete blobs index failed : " + fMetasFile);
    }
  }

  @Override
  public synchronized void run() {
    try {
      // Skips the flush once the channel is closed.
      if(fMetasChannel == null) return;
      flushMetas();
    }
    catch(Exception e) {
      LogMgr.publishException(e);
    }
  }

  /**
   * Finds a pool with room and reserves a block in it. It scans from the current pool to the end,
   * then wraps around from pool 0, and adds a new pool only when none qualifies. The per-pool cap
   * grows with the number of pools.
   */
  protected void reserveForNewBlobs() throws IOException {
    assert Thread.holdsLock(this);
    final int vCountPools = fMetasDatas.limit() / INDEX_BLOBPOOL_SIZE;
    final int vMaxBlobsByPool = vCountPools * sRatioOfBlobsOnPools;
    int vPoolIdx;
    for(vPoolIdx = fNextBlobPoolIdx; vPoolIdx < vCountPools; vPoolIdx++) {
      // Positions at the record start so isPoolAvailable reads the count, then the name.
      fMetasDatas.position(vPoolIdx * 9);
      if(isPoolAvailable(vMaxBlobsByPool)) {
        reserveForNewBlobs(vPoolIdx);
        return;
      }
    }
    for(vPoolIdx = 0; vPoolIdx < fNextBlobPoolIdx; vPoolIdx++) {
      fMetasDatas.position(vPoolIdx * 9);
      if(isPoolAvailable(vMaxBlobsByPool)) {
        reserveForNewBlobs(vPoolIdx);
        return;
      }
    }
    addBlobPool();
    // The new pool's index equals the old pool count.
    reserveForNewBlobs(vCountPools);
  }

  /**
   * Reads the record at the current position. The pool is full when its count reaches the cap, or
   * when all 7 name bytes are 'z', the mark of an exhausted name space. A padding space counts as
   * not 'z', so short names stay available.
   */
  protected boolean isPoolAvailable(int pMaxBlobsByPool) {
    int vCountBlobs = readCountBlob();
    if(vCountBlobs >= pMaxBlobsByPool) return false;
    for(int i=0; i < 7; i++) {
      if(fMetasDatas.get() != LAST_CHAR) return true;
    }
    return false;
  }

  /**
   * Appends a pool record at the current limit. It creates the pool folder named by its base-36
   * index, grows the buffer by 16 records when the buffer is full, and sets count 0 and name "0"
   * padded with spaces.
   */
  protected void addBlobPool() throws IOException {
    int vLimit = fMetasDatas.limit();

    // Create the blob folder
    StringBuilder vSb = new StringBuilder(12);
    appendBlobPoolName(vLimit / INDEX_BLOBPOOL_SIZE, vSb);
    Path vPoolFolder = fBlobRoot.resolve(vSb.toString());
    if(Files.isDirectory(vPoolFolder)) {
      LogMgr.publishTrace("Blob pool already exist : " + vPoolFolder, ILogMsg.LogType.Warning);
    }
    else {
      Files.createDirectory(vPoolFolder);
    }

    // Ensure the metas buffer is large enough
    if(fMetasDatas.capacity() == vLimit) {
      ByteBuffer vOld = fMetasDatas;
      fMetasDatas = ByteBuffer.allocate(vOld.capacity() + INDEX_BLOBPOOL_SIZE * 16);
      fMetasDatas.limit(vLimit);
      // rewind keeps the old limit, which equals the capacity here, so the put copies every
      // existing record.
      vOld.rewind();
      fMetasDatas.put(vOld);
    }

    // Init the new pool info
    fMetasDatas.limit(vLimit + INDEX_BLOBPOOL_SIZE);
    fMetasDatas.position(vLimit);
    for(int i = 0; i < INDEX_BLOBCOUNT_SIZE; i++) fMetasDatas.put((byte)0);
    fMetasDatas.put((byte)BASECHARS[0]);
    for(int i = 1; i < INDEX_BLOBNAME_SIZE; i++) fMetasDatas.put((byte)CHAR_NULL);
    fMetasDirty = true;
  }

  /**
   * Makes the pool's stored free name the first name served, then advances a copy by three steps
   * of its second-to-last digit, at most 108 names. Tracing "0": "00", then "10", then "20", so
   * "0" to "z" and "00" to "1z" are served. The block end is written and flushed before any name
   * from the block is handed out, so after a crash the metas never point back into names already
   * given.
   */
  protected void reserveForNewBlobs(int pBlobPoolIdx) throws IOException {
    int vBlobPoolPos = pBlobPoolIdx * INDEX_BLOBPOOL_SIZE;
    fMetasDatas.position(vBlobPoolPos);
    StringBuilder vBlobName = readBlobName();
    fNextBlobPoolIdx = pBlobPoolIdx;
    fNextBlobPath.setLength(0);
    fNextBlobPath.append(fPrefixPath);
    appendBlobPoolName(pBlobPoolIdx, fNextBlobPath);
    fNextBlobPath.append('/');
    fNextBlobPath.append(vBlobName);
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    incrementBlobName(vBlobName, vBlobName.length() - 2);
    // A name longer than 7 chars does not fit the record, so the pool is marked exhausted with
    // seven 'z'.
    if(vBlobName.length() > INDEX_BLOBNAME_SIZE) {
      vBlobName.setLength(0);
      for(int i = 0; i < INDEX_BLOBNAME_SIZE; i++) vBlobName.append(LAST_CHAR);
    }
    else {
      adjustName(vBlobName);
    }
    fNextBlobFreeName = vBlobName.toString();
    fMetasDatas.position(vBlobPoolPos);
    writeBlobName(vBlobName);
    flushMetas();
  }

  protected boolean isNextBlogFreeNameReached() {
    // Compares the tail of fNextBlobPath with fNextBlobFreeName char by char, starting from the
    // end.
    int vOffsetName = fNextBlobFreeName.length();
    int vOffsetPath = fNextBlobPath.length();
    if(vOffsetPath < vOffsetName) return false;
    for(int i=vOffsetName - 1; i >= 0; i--) {
      if(fNextBlobPath.charAt(--vOffsetPath) != fNextBlobFreeName.charAt(i)) return false;
    }
    return true;
  }

  protected void updateCountBlob(int pPoolBlobIdx, int pDelta) {
    assert Thread.holdsLock(this);
    // Read-modify-write of one pool's 2-byte count. The position is reset between steps because
    // each read and each write moves the buffer position.
    int vPos = pPoolBlobIdx * INDEX_BLOBPOOL_SIZE;
    fMetasDatas.position(vPos);
    int vCount = readCountBlob();
    vCount += pDelta;
    fMetasDatas.position(vPos);
    writeCountBlob(vCount);
  }

  protected void adjustName(StringBuilder pBlobPath) {
    // Finds the start of the last path segment, then increments until that segment is not a
    // reserved device name.
    int vOffsetName = pBlobPath.length() - 1;
    while(vOffsetName > 0 && pBlobPath.charAt(vOffsetName - 1) != '/') vOffsetName--;
    while(isNameForbidden(pBlobPath, vOffsetName)) {
      incrementBlobName(pBlobPath, pBlobPath.length() - 1);
    }
  }

  /**
   * Flags the Windows reserved device names con, prn, aux, nul, com1 to com9 and lpt1 to lpt9, in
   * the lower case that BASECHARS produces.
   */
  protected boolean isNameForbidden(StringBuilder pBlobPath, int pOffsetName) {
    switch(pBlobPath.length() - pOffsetName) {
      case 3:
        switch(pBlobPath.charAt(pOffsetName)) {
          case 'c':
            if(pBlobPath.charAt(pOffsetName + 1) == 'o' && pBlobPath.charAt(pOffsetName + 2) == 'n') return true;
            break;
          case 'p':
            if(pBlobPath.charAt(pOffsetName + 1) == 'r' && pBlobPath.charAt(pOffsetName + 2) == 'n') return true;
            break;
          case 'a':
            if(pBlobPath.charAt(pOffsetName + 1) == 'u' && pBlobPath.charAt(pOffsetName + 2) == 'x') return true;
            break;
          case 'n':
            if(pBlobPath.charAt(pOffsetName + 1) == 'u' && pBlobPath.charAt(pOffsetName + 2) == 'l') return true;
            break;
        }
        break;
      case 4:
        switch(pBlobPath.charAt(pOffsetName)) {
          case 'c':
            if(pBlobPath.charAt(pOffsetName + 1) == 'o' && pBlobPath.charAt(pOffsetName + 2) == 'm') {
              char vLast = pBlobPath.charAt(pOffsetName + 3);
              if(vLast >= '1' && vLast <= '9') return true;
            }
            break;
          case 'l':
            if(pBlobPath.charAt(pOffsetName + 1) == 'p' && pBlobPath.charAt(pOffsetName + 2) == 't') {
              char vLast = pBlobPath.charAt(pOffsetName + 3);
              if(vLast >= '1' && vLast <= '9') return true;
            }
            break;
        }
        break;
    }
    return false;
  }

  /**
   * Reads the name bytes after the 2 count bytes and stops at the first padding space.
   */
  protected StringBuilder readBlobName() {
    StringBuilder vSb = new StringBuilder(INDEX_BLOBNAME_SIZE);
    fMetasDatas.position(fMetasDatas.position() + INDEX_BLOBCOUNT_SIZE);
    for(int i=0; i<INDEX_BLOBNAME_SIZE; i++) {
      char vC = (char)fMetasDatas.get();
      if(vC == CHAR_NULL) break;
      vSb.append(vC);
    }
    return vSb;
  }

  /**
   * Skips the count bytes and writes the name padded with spaces to 7 bytes; the name must be at
   * most 7 chars.
   */
  protected void writeBlobName(CharSequence pName) {
    fMetasDatas.position(fMetasDatas.position() + INDEX_BLOBCOUNT_SIZE);
    for(int i=0; i<pName.length(); i++) {
      fMetasDatas.put((byte)pName.charAt(i));
    }
    for(int i=pName.length(); i<INDEX_BLOBNAME_SIZE; i++) {
      fMetasDatas.put((byte)CHAR_NULL);
    }
    fMetasDirty = true;
  }

  protected int readCountBlob() {
    // Two bytes, high byte first.
    int vCount = (((int)fMetasDatas.get()) << 8) | (fMetasDatas.get() & 0xff);
    return vCount;
  }

  protected void writeCountBlob(int pCount) {
    // Keeps only the low 16 bits of the count.
    fMetasDatas.put((byte)((pCount >>> 8) & 0xff));
    fMetasDatas.put((byte)(pCount & 0xff));
    fMetasDirty = true;
  }

  /**
   * Parses the base-36 pool segment that follows the provider prefix, up to the next '/'; "11/..."
   * gives 37.
   */
  protected int getBlobPoolIdx(CharSequence pBlobPath) {
    int vIdx = 0;
    int i = fPrefixPath == null ? 0 : fPrefixPath.length();
    for(;;) {
      char vC = pBlobPath.charAt(i);
      if(vC == '/') break;
      vIdx *= BASECHARS.length;
      vIdx += CHARVALUE[vC];
      i++;
    }
    return vIdx;
  }

  /**
   * Returns the part after the last '/', which is the name inside the pool.
   */
  protected CharSequence getBlobName(CharSequence pBlobPath) {
    int vOffset = pBlobPath.length() - 1;
    while(pBlobPath.charAt(vOffset) != '/') vOffset--;
    return pBlobPath.subSequence(vOffset + 1, pBlobPath.length());
  }

  protected void flushMetas() throws IOException {
    assert Thread.holdsLock(this); // only w the lock
    // Writes the buffer from 0 to its limit, which is the whole record table, then forces the file
    // content to disk without its metadata.
    if(fMetasDirty) {
      fMetasDatas.position(0);
      fMetasChannel.position(0);
      fMetasChannel.write(fMetasDatas);
      fMetasChannel.force(false);
      fMetasDirty = false;
    }
  }

}
