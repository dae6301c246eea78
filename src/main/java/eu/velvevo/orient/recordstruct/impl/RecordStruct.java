/*
 * Stores one tree of values plus any number of reverse-link values, keyed by their structure, as a
 * single OrientDB record. The bytes are parsed lazily: every accessor first calls unmarshall,
 * which decodes the source once, and the fields are refilled only by another unmarshall after
 * fill, fromStream, reset or clear. toStream hands back the untouched source while nothing has
 * been read, and otherwise rebuilds the bytes with StructWriter. Owned values report their removal
 * through onOwnedValueEvent, and onPersist passes persistence steps down to the main value and
 * then to each reverse-link value.
 */
package eu.velvevo.orient.recordstruct.impl;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.ORecordAbstract;
import com.orientechnologies.orient.core.version.ORecordVersion;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Le record d'un arbre de valeurs. Contenu : la valeur (ou la valeur nulle), puis le nombre et les
 * valeurs des liens inverses. Le contenu n'est lu qu'au premier accès ; un record lu est réécrit
 * depuis ses valeurs.
 */
public class RecordStruct<V extends IValue<?>> extends ORecordAbstract<Object> implements IRecordStruct<V> {

  /** Type de record déclaré auprès d'OrientDB. */
  public static final byte RECORD_TYPE = 's';

  /**
   * Main value, or null when the record holds the null value.
   */
  protected V fValue;

  /**
   * Created on first need by revLinks(). A LinkedHashMap keeps the order the entries were read or
   * added, and toStream writes them back in that order.
   */
  protected Map<IStruct<?>, IValueRevLinks<?>> fRevLinks;

  /**
   * Set as soon as parsing starts. It stays set until resetContent runs.
   */
  protected boolean fLoaded;

  /**
   * True only while unmarshall is decoding. setDirty then does nothing.
   */
  protected boolean fUnmarshalling;

  public RecordStruct() {
    setup();
  }

  @Override
  public byte getRecordType() {
    return RECORD_TYPE;
  }

  protected void resetContent() {
    fValue = null;
    fRevLinks = null;
    fLoaded = false;
  }

  protected void unmarshall() {
    if(fLoaded)
      return;
    fLoaded = true;
    // A record with no source, or an empty one, counts as loaded and empty. Its value stays null
    // and it has no reverse links.
    if(_source == null || _source.length == 0)
      return;
    // Values built by the reader may call setDirty. This flag stops those calls from marking the
    // record modified. Because fLoaded is already true, a nested call cannot start a second parse.
    fUnmarshalling = true;
    try {
      StructReader vReader = new StructReader(_source, this, true);
      // Layout: the value, or the null value, then a dynamic-length count, then that many
      // reverse-link values.
      fValue = vReader.getAsValueOrNull();
      for(int i = vReader.getAsIntDynLength(); i > 0; i--) {
        IValueRevLinks<?> vRevLinks = vReader.getAsValue();
        revLinks().put(vRevLinks.getStruct(), vRevLinks);
      }
    } catch(RuntimeException e) {
      // After a failed parse, fLoaded goes back to false with no partial content kept, so the next
      // access parses the source again and fails the same way.
      resetContent();
      throw e;
    } finally {
      fUnmarshalling = false;
    }
  }

  protected Map<IStruct<?>, IValueRevLinks<?>> revLinks() {
    if(fRevLinks == null)
      fRevLinks = new LinkedHashMap<>();
    return fRevLinks;
  }

  /**
   * Un record neuf (sans source) s'écrit sans valeur.
   */
  @Override
  public byte[] toStream() {
    // Nothing has been parsed, so the source is still accurate and is returned without decoding.
    if(!fLoaded && _source != null)
      return _source;
    unmarshall();
    // The last known record size is used as the buffer hint. A new record uses 256. StructWriter
    // raises any hint below 64 to 64.
    StructWriter vWriter = new StructWriter(_size > 0 ? _size : 256);
    vWriter.addAsValueOrNull(fValue);
    vWriter.addAsIntDynLength(fRevLinks != null ? fRevLinks.size() : 0);
    if(fRevLinks != null) {
      for(IValueRevLinks<?> vRevLinks : fRevLinks.values())
        vRevLinks.writeValue(vWriter);
    }
    // The rebuilt bytes become the source, so a later copy or write reuses them.
    _source = vWriter.toBytes();
    return _source;
  }

  @Override
  public RecordStruct<V> fromStream(byte[] pBuffer) {
    super.fromStream(pBuffer);
    // The new bytes replace the parsed content. It is decoded again on the next access.
    resetContent();
    return this;
  }

  @Override
  public RecordStruct<V> fill(ORID pRid, ORecordVersion pVersion, byte[] pBuffer, boolean pDirty) {
    super.fill(pRid, pVersion, pBuffer, pDirty);
    resetContent();
    return this;
  }

  @Override
  public RecordStruct<V> reset() {
    super.reset();
    resetContent();
    return this;
  }

  @Override
  public RecordStruct<V> clear() {
    super.clear();
    resetContent();
    return this;
  }

  /**
   * Le contenu est lu avant d'être marqué modifié (la source est alors oubliée).
   */
  @Override
  public RecordStruct<V> setDirty() {
    // Changes made while the source is being decoded must not mark the record as modified.
    if(fUnmarshalling)
      return this;
    unmarshall();
    super.setDirty();
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public RecordStruct<V> copy() {
    // Refreshes _source from the current values, so the bytes copied into the new record match
    // them.
    toStream();
    return (RecordStruct<V>) copyTo(new RecordStruct<V>());
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T extends V> T getValue() {
    unmarshall();
    return (T) fValue;
  }

  @Override
  public void setValue(V pValue) {
    unmarshall();
    fValue = pValue;
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <R extends IValueRevLinks<?>> R getRevLinks(IStruct<?> pRevLinksStruct) {
    unmarshall();
    return fRevLinks != null ? (R) fRevLinks.get(pRevLinksStruct) : null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <R extends IValueRevLinks<?>> R getOrCreateRevLinks(IStruct<?> pRevLinksStruct) {
    R vRevLinks = getRevLinks(pRevLinksStruct);
    if(vRevLinks == null) {
      // IStruct.toValue with a null pojo returns an empty value owned by this record. Only a newly
      // created entry marks the record dirty.
      vRevLinks = (R) pRevLinksStruct.toValue(null, this);
      revLinks().put(pRevLinksStruct, vRevLinks);
      setDirty();
    }
    return vRevLinks;
  }

  /**
   * @return les liens inverses tenus par ce record.
   */
  public Collection<IValueRevLinks<?>> getAllRevLinks() {
    unmarshall();
    // The view reflects later changes to the map but rejects changes made through it.
    return fRevLinks != null ? Collections.unmodifiableCollection(fRevLinks.values()) : Collections.<IValueRevLinks<?>> emptyList();
  }

  @Override
  public IDatabase getDb() {
    return (IDatabase) getDatabase();
  }

  @SuppressWarnings("unchecked")
  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    // The intermediate wildcard cast is needed to turn the generic V record into an IValue<?>
    // record.
    return (IRecordStruct<IValue<?>>) (IRecordStruct<?>) this;
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue<?> pValue, Object pParams) {
    if("removeThisValue".equals(pEvent)) {
      // The check is by identity. Only a value held directly by the record matches, not a value
      // nested inside it.
      if(pValue == fValue) {
        fValue = null;
        setDirty();
        return Boolean.TRUE;
      }
      // values().remove deletes the first map entry whose value equals pValue. It returns false
      // when there is no such entry, and the method then returns null.
      if(fRevLinks != null && fRevLinks.values().remove(pValue)) {
        setDirty();
        return Boolean.TRUE;
      }
    }
    return null;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    unmarshall();
    // If the main value stops the visit, the reverse links are never visited.
    if(fValue != null && fValue.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
      return IValueVisitor.Result.stopVisiting;
    if(fRevLinks != null) {
      // The loop walks a copy, so a visitor may add or remove reverse links without breaking the
      // iteration.
      for(IValueRevLinks<?> vRevLinks : new ArrayList<>(fRevLinks.values())) {
        if(vRevLinks.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
    }
    return IValueVisitor.Result.gotoNext;
  }

  /**
   * Avant l'écriture (valeurs chargées seulement) ou la suppression (les valeurs sont alors
   * retirées) du record.
   */
  public void onPersist(IValue.PersistEvent pEvent) {
    // A delete loads the content first, so every value can release what it references. A write
    // skips a record that was never read, because its values cannot have changed.
    boolean vRemoved = pEvent == IValue.PersistEvent.beforeDelete;
    if(vRemoved)
      unmarshall();
    else if(!fLoaded)
      return;
    if(fValue != null)
      fValue.onPersist(pEvent, this, vRemoved);
    if(fRevLinks != null) {
      // A copy is used because a value's onPersist may remove itself from the map.
      for(IValueRevLinks<?> vRevLinks : new ArrayList<>(fRevLinks.values()))
        vRevLinks.onPersist(pEvent, this, vRemoved);
    }
  }

}
