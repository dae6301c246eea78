/*
 * Holds one workspace source: its name, status, modification dates and last user, an optional
 * content blob, its children as named links to other records, and its extensions keyed by
 * structure name. Status -1 with fWasLive false is a phantom; -1 after a positive status is a
 * trashed source. writeValue stores the fields in a fixed order that initFromStream reads back.
 * Subclass data from writeMore and readMore, then the extension block, come after the fixed
 * fields. Content removed by resetContent is kept in fRemovedContent until the next persist, where
 * it is passed on with the removed flag.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Source d'un atelier (ou sa racine). Ses enfants sont des liens {@link WspOdbTypes#LINK_SRC_HASCHILD}
 * rangés par nom, ses extensions un dictionnaire par nom de structure. Pojo : son nom.
 */
public class ValueSrcContent extends ValueExtendableAbstract<ValueSrcContent> implements IValueSrcContentId<ValueSrcContent>, IValueInitable {

  /**
   * This version byte is written first in every stream; initFromStream reads it and discards it.
   */
  protected static final byte VERS_SER = 1;

  protected String fName = "";

  /**
   * The field is set through an overridable method so a subclass can start with another status.
   * That method runs during this class's field initialization, before the subclass's own fields
   * are set.
   */
  protected int fStatus = getInitialStatus();

  /** La source a eu un statut positif : au statut -1, elle est à la corbeille. */
  protected boolean fWasLive;

  protected long fLastModif;

  protected long fTreeLastModif;

  protected String fLastUser;

  protected ValueBlob fContent;

  /** Contenu retiré, dont la référence au blob est rendue à l'écriture suivante. */
  protected ValueBlob fRemovedContent;

  /**
   * Created on demand by putChild; null means the source has no children.
   */
  protected ValueDictionary<IValueLink> fChildren;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.SRC_CONTENT;
  }

  protected int getInitialStatus() {
    return -1;
  }

  @Override
  public String getContentName() {
    return fName;
  }

  @Override
  public void setContentName(String pName) {
    fName = pName;
    setDirty();
  }

  @Override
  public int getContentStatus() {
    return fStatus;
  }

  @Override
  public void setContentStatus(int pStatus) {
    fStatus = pStatus;
    // Only a positive status sets fWasLive, and this method never clears it. So a source set to 1
    // and then to -1 counts as trashed, not as a phantom.
    if(pStatus > 0)
      fWasLive = true;
    setDirty();
  }

  @Override
  public boolean isPhantomNode() {
    return fStatus == -1 && !fWasLive;
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public long getTreeLastModif() {
    return fTreeLastModif;
  }

  @Override
  public void updateLastModif() {
    // Both dates get the same current time in milliseconds.
    fLastModif = fTreeLastModif = System.currentTimeMillis();
    setDirty();
  }

  @Override
  public String getLastUser() {
    return fLastUser;
  }

  @Override
  public void setLastUser(String pAccount) {
    fLastUser = pAccount;
    setDirty();
  }

  @Override
  public ValueBlob getContent() {
    return fContent;
  }

  @Override
  public ValueBlob getOrCreateContent() {
    if(fContent == null) {
      // The new blob is created with this value as its owner.
      fContent = (ValueBlob) TypesBase.BLOB.toValue(null, this);
      setDirty();
    }
    return fContent;
  }

  @Override
  public void resetContent() {
    if(fContent != null) {
      // The removed blob is kept aside instead of dropped, so that onPersist can pass it on with
      // the removed flag at the next save.
      if(fRemovedContent == null)
        fRemovedContent = fContent;
      fContent = null;
      setDirty();
    }
  }

  // Enfants

  @Override
  public IValueSrcContent<?> getChild(String pName) {
    IValueLink vLink = fChildren != null ? fChildren.get(pName) : null;
    // Follows the link to its record and returns that record's root value. A missing link or a
    // null linked record gives null.
    IRecordStruct<IValueSrcContent<?>> vRecord = vLink != null ? vLink.getLinked() : null;
    return vRecord != null ? vRecord.getValue() : null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IValueSrcContent<?> putChild(String pName, IValueSrcContent<?> pChild) {
    if(fChildren == null)
      fChildren = (ValueDictionary<IValueLink>) TypesBase.DICTIONARY.toValue(null, this);
    IValueLink vOld = fChildren.get(pName);
    // Putting the same record again under the same name leaves the dictionary unchanged and
    // returns pChild itself, so the caller can tell this case apart from a replacement.
    if(vOld != null && vOld.getLinkedId().equals(pChild.getMainRecord().getIdentity()))
      return pChild;
    // The old child has to be read before the link is replaced; afterwards the name would resolve
    // to pChild.
    IValueSrcContent<?> vOldChild = vOld != null ? getChild(pName) : null;
    // The new link is owned by the dictionary and points at pChild's main record. That record's
    // identity is what later calls compare in the check above.
    fChildren.put(pName, (IValueLink) WspOdbTypes.LINK_SRC_HASCHILD.toValue(pChild.getMainRecord(), fChildren));
    return vOldChild;
  }

  @Override
  public void detachChild(String pName) {
    IValueLink vLink = fChildren != null ? fChildren.get(pName) : null;
    if(vLink != null) {
      // The linked record is marked as not a slave for the next save before the link is removed,
      // so dropping the link does not remove the child record with it.
      vLink.setLinkedIsSlaveForNextSave(false);
      fChildren.remove(pName);
    }
  }

  @Override
  public Iterator<IValueSrcContent<?>> getChildrenIterator() {
    List<IValueSrcContent<?>> vChildren = new ArrayList<>();
    if(fChildren != null) {
      // Iterates over a copy of the names and skips any name whose link resolves to no value, so
      // the result can be shorter than the dictionary. The returned iterator is over a separate
      // list, so the children can change while it is used.
      for(String vName : new ArrayList<>(fChildren.keySet())) {
        IValueSrcContent<?> vChild = getChild(vName);
        if(vChild != null)
          vChildren.add(vChild);
      }
    }
    return vChildren.iterator();
  }

  // Extensions

  @SuppressWarnings("unchecked")
  protected ValueDictionary<IValue<?>> getExtensions(boolean pCreate) {
    // fExtension is held by the base class and is created only when pCreate is true.
    if(fExtension == null && pCreate)
      fExtension = TypesBase.DICTIONARY.toValue(null, this);
    return (ValueDictionary<IValue<?>>) fExtension;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <X extends IValue<?>> X getExtension(IStruct<X> pStruct) {
    ValueDictionary<IValue<?>> vExts = getExtensions(false);
    // Extensions are looked up by structure name, so there is at most one extension per structure.
    return vExts != null ? (X) vExts.get(pStruct.getStructName()) : null;
  }

  @Override
  public <X extends IValue<?>> X getOrCreateExtension(IStruct<X> pStruct) {
    X vExt = getExtension(pStruct);
    if(vExt == null) {
      // The new extension is owned by the extensions dictionary, not by this value directly.
      vExt = pStruct.toValue(null, getExtensions(true));
      getExtensions(true).put(pStruct.getStructName(), vExt);
    }
    return vExt;
  }

  @Override
  public void putExtension(IValue<?> pExtension) {
    ValueDictionary<IValue<?>> vExts = getExtensions(true);
    // The owner is reset only for ValueUpdatableAbstract extensions; any other extension keeps its
    // owner. An existing extension of the same structure is replaced.
    if(pExtension instanceof ValueUpdatableAbstract)
      ((ValueUpdatableAbstract<?>) pExtension).setOwner(vExts);
    vExts.put(pExtension.getStruct().getStructName(), pExtension);
  }

  @Override
  public void deleteExtension(IStruct<?> pStruct) {
    ValueDictionary<IValue<?>> vExts = getExtensions(false);
    if(vExts != null)
      vExts.remove(pStruct.getStructName());
  }

  @Override
  public ValueScId getScId() {
    return getExtension(WspOdbTypes.SCID);
  }

  // Valeur

  /**
   * @return les valeurs tenues en plus des extensions (null pour une absente).
   */
  protected List<IValue<?>> getSubValues() {
    // Arrays.asList keeps null entries, so every caller checks each value for null.
    return Arrays.asList(fContent, fChildren);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Sub-values are visited in the order content, children, then extensions. A stopVisiting from
    // any of them ends the visit at once.
    if(vResult == IValueVisitor.Result.gotoNext) {
      for(IValue<?> vValue : getSubValues()) {
        if(vValue != null && vValue.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
      if(acceptExtandable(pVisitor) == IValueVisitor.Result.stopVisiting)
        return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    for(IValue<?> vValue : getSubValues()) {
      if(vValue != null)
        vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
    onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    for(IValue<?> vValue : getSubValues()) {
      if(vValue != null)
        vValue.onPersist(pStep, pRecord, pRemovedValue);
    }
    // The removed blob gets onPersist with pRemovedValue set to true and is then forgotten, so it
    // is reported at a single persist step.
    if(fRemovedContent != null) {
      fRemovedContent.onPersist(pStep, pRecord, true);
      fRemovedContent = null;
    }
  }

  /**
   * Copie la source sans ses enfants.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueSrcContent>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueSrcContent vFrom = (ValueSrcContent) pFromValue;
    fName = vFrom.fName;
    fStatus = vFrom.fStatus;
    fWasLive = vFrom.fWasLive;
    fLastModif = vFrom.fLastModif;
    fTreeLastModif = vFrom.fTreeLastModif;
    fLastUser = vFrom.fLastUser;
    // Any current content is set aside through resetContent before the copy. fChildren is not
    // touched, so children already held by this value remain.
    resetContent();
    if(vFrom.fContent != null)
      getOrCreateContent().copyFrom(vFrom.fContent, pObjective);
    ValueDictionary<IValue<?>> vExts = vFrom.getExtensions(false);
    if(vExts != null) {
      // Extensions are copied one by one into this value's dictionary. Extensions that this value
      // has and pFromValue lacks stay in place.
      for(Map.Entry<String, IValue<?>> vExt : vExts.getPojo().entrySet())
        getExtensions(true).put(vExt.getKey(), vExt.getValue().copy(getExtensions(true), pObjective));
    }
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    IStruct<?> vStruct = getStruct();
    pWriter.startValue(vStruct, 128);
    // The field order must match initFromStream exactly: version, name, status, wasLive, the two
    // dates, user, content, children, subclass data, then extensions.
    pWriter.addAsByte(VERS_SER);
    pWriter.addAsString(fName);
    pWriter.addAsIntDynLength(fStatus);
    pWriter.addAsBoolean(fWasLive);
    pWriter.addAsLongDynLength(fLastModif);
    pWriter.addAsLongDynLength(fTreeLastModif);
    pWriter.addAsString(fLastUser);
    pWriter.addAsValueOrNull(fContent);
    pWriter.addAsValueOrNull(fChildren);
    writeMore(pWriter);
    writeExtandable(pWriter);
    pWriter.endValue(vStruct);
  }

  protected void writeMore(IStructWriter pWriter) {
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.getAsByte(); // VERS_SER
    // Content, children, subclass data and extensions are read between pushOwner and popOwner,
    // with this value pushed as their owner.
    pReader.pushOwner(this);
    fName = pReader.getAsString();
    fStatus = pReader.getAsIntDynLength();
    fWasLive = pReader.getAsBoolean();
    fLastModif = pReader.getAsLongDynLength();
    fTreeLastModif = pReader.getAsLongDynLength();
    fLastUser = pReader.getAsString();
    fContent = pReader.getAsValueOrNull();
    fChildren = pReader.getAsValueOrNull();
    readMore(pReader);
    readExtandable(pReader);
    pReader.popOwner();
    // A value loaded from the database starts clean; one read from any other stream starts dirty.
    fDirty = !pInitFromDb;
  }

  protected void readMore(StructReader pReader) {
  }

  /**
   * @param pPojo le nom de la source, ou null.
   */
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A String pojo sets the name, and null keeps the empty default name. Any other object throws
    // ConversionException.
    if(pPojo != null && !(pPojo instanceof String))
      throw new ConversionException(pStruct, pPojo);
    if(pPojo != null)
      fName = (String) pPojo;
  }

  @Override
  public String toString() {
    // Example: a folder named docs with status 2 prints as ValueSrcContent[docs,2].
    return getClass().getSimpleName() + "[" + fName + "," + fStatus + "]";
  }

}
