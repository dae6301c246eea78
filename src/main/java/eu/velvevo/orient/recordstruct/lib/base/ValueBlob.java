/*
 * Makes a binary blob held by the database's blob manager part of a record's value tree. The value
 * stores only the blob's path and digest. A write goes into a new blob, and when the stream is
 * closed, setBlob switches the value to that blob. fSavedPath and fSavedDigest hold the blob the
 * stored record refers to. At each persist step, onPersist compares them with the current blob and
 * adjusts the manager's reference counts. The rebuild and check tools reach this value through
 * getAdapted, to count those saved references again or check them.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.commons.stream.bytes.IBlob;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.manager.blob.impl.BlobDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

/**
 * Un contenu binaire stocké par le gestionnaire de blobs de la base ("blobManager") : la valeur
 * garde le chemin et le digest du blob. Ses références sont comptées quand le record est écrit
 * (le nouveau blob) ou supprimé (l'ancien), et comptées à nouveau par un {@link Rebuild}.
 */
public class ValueBlob extends ValueUpdatableAbstract<String> implements IValueInitable, IBlob, IRebuildValueAdapter, ICheckValueAdapter {

  /**
   * Name passed to the database's getManager to get the blob manager.
   */
  public static final String BLOB_MANAGER = "blobManager";

  /**
   * Null when there is no blob. An empty string read from the stream also maps to null.
   */
  protected String fPath;

  protected byte[] fDigest;

  /** Le blob référencé par le record tel qu'il est stocké. */
  protected String fSavedPath;

  /**
   * Kept together with fSavedPath, so a reference is released with the digest it was counted with.
   */
  protected byte[] fSavedDigest;

  public ValueBlob() {
  }

  public ValueBlob(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.BLOB;
  }

  @Override
  public String getPojo() {
    return fPath;
  }

  protected IBlobDbMgr getBlobMgr() {
    return (IBlobDbMgr) getDb().getManager(BLOB_MANAGER);
  }

  public boolean isExist() {
    return fPath != null && getBlobMgr().getFile(fPath).isFile();
  }

  @Override
  public long getLength() {
    return fPath != null ? getBlobMgr().getLength(fPath) : 0;
  }

  @Override
  public InputStream getInputStream(boolean pEnsureBuffered) throws IOException {
    return getBlobMgr().getInputStream(fPath);
  }

  public File getFile() {
    return fPath != null ? getBlobMgr().getFile(fPath) : null;
  }

  /**
   * @param pAppend true pour écrire à la suite du contenu actuel.
   * @return un flux qui remplace le blob de cette valeur à sa fermeture.
   */
  public OutputStream asOutputStream(boolean pAppend, boolean pEnsureBuffered) throws IOException {
    IBlobBuilder vBuilder = getBlobMgr().newBlob();
    // write(byte[], int, int) is overridden because FilterOutputStream would otherwise pass bytes
    // one at a time. Closing the stream first finishes the new blob and then makes this value
    // point to it.
    OutputStream vOut = new FilterOutputStream(vBuilder.getOutputStream()) {
      @Override
      public void write(byte[] pB, int pOff, int pLen) throws IOException {
        out.write(pB, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        super.close();
        setBlob(vBuilder.getBlobPath(), vBuilder.getBlobDigest());
      }
    };
    // In append mode, the current content is copied into the new blob first, so the caller's bytes
    // follow it. The old blob itself is never changed.
    if(pAppend && fPath != null) {
      try(InputStream vIn = getInputStream(false)) {
        vIn.transferTo(vOut);
      }
    }
    return vOut;
  }

  /**
   * Un autre ValueBlob donne son blob tel quel, tout autre contenu est copié dans un nouveau blob.
   */
  public void writeFrom(IBlob pBlob, boolean pAppend) throws IOException {
    // When both sides are ValueBlob, the two values share one blob path without copying bytes.
    // Each record that stores the value counts its own reference when it persists.
    if(pBlob instanceof ValueBlob && !pAppend) {
      setBlob(((ValueBlob) pBlob).fPath, ((ValueBlob) pBlob).fDigest);
      return;
    }
    try(OutputStream vOut = asOutputStream(pAppend, false); InputStream vIn = pBlob.getInputStream(false)) {
      vIn.transferTo(vOut);
    }
  }

  protected void setBlob(String pPath, byte[] pDigest) {
    fPath = pPath;
    fDigest = pDigest;
    // Only the current fields and the dirty state change here. Reference counts are updated in
    // onPersist.
    setDirty();
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    // A removed value counts as having no blob, so its saved reference is released. Example: with
    // fSavedPath "a" and fPath "b", "b" is incremented, "a" is decremented, and "b" becomes the
    // saved path.
    String vPath = pRemovedValue ? null : fPath;
    // Nothing changes when the stored blob is already the one in use, including when both are
    // null.
    if(Objects.equals(vPath, fSavedPath))
      return;
    if(vPath != null)
      getBlobMgr().incrementRef(vPath, fDigest);
    if(fSavedPath != null)
      getBlobMgr().decrementRef(fSavedPath, fSavedDigest);
    fSavedPath = vPath;
    fSavedDigest = vPath != null ? fDigest : null;
  }

  @Override
  public <A> A getAdapted(Class<A> pInterface) {
    // Only the rebuild and check adapters are offered. Any other interface gives null.
    return pInterface == IRebuildValueAdapter.class || pInterface == ICheckValueAdapter.class ? pInterface.cast(this) : null;
  }

  /**
   * L'index des blobs est vidé à l'étape prepareValues : le blob stocké y est compté à nouveau.
   */
  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Only the rebuildValues stage counts. The saved blob is counted rather than fPath, because
    // only the stored state is referenced.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues && fSavedPath != null)
      getBlobMgr().incrementRef(fSavedPath, fSavedDigest);
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    // Checks the reference that onPersist counted for the stored record.
    if(fSavedPath != null)
      ((BlobDbMgr) getBlobMgr()).checkIncrementRef(pCheckProcess, fSavedPath, fSavedDigest);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The blob is shared, not duplicated, for every CopyObjective. The cast fails when the source
    // is not a ValueBlob.
    setBlob(((ValueBlob) pFromValue).fPath, ((ValueBlob) pFromValue).fDigest);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Layout: the path, written as an empty string when null, then the digest, written with length
    // -1 when null.
    pWriter.startValue(TypesBase.BLOB, 64);
    pWriter.addAsString(fPath);
    pWriter.addAsByteArray(fDigest);
    pWriter.endValue(TypesBase.BLOB);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fPath = pReader.getAsString();
    if(fPath.isEmpty())
      fPath = null;
    fDigest = pReader.getAsByteArray();
    // Only bytes read from the database establish the saved blob. A value decoded from any other
    // source starts with nothing saved and counts as modified, so its first persist increments its
    // blob.
    if(pInitFromDb) {
      fSavedPath = fPath;
      fSavedDigest = fDigest;
    }
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A ValueBlob cannot be built from a pojo. Only null, which gives an empty value, is accepted.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public String toString() {
    return fPath;
  }

}
