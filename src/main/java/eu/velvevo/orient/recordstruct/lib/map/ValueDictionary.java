/*
 * Maps string keys to owned values inside a RecordableMap, whose popRemovedValues lets onPersist
 * report lost values. Mutators mark the value dirty; data read from the database stream starts
 * clean, with recording started only after the loaded entries are in. Visitors, events and persist
 * steps go on to every contained value, and an owned value can ask to be taken out through the
 * removeThisValue event.
 */
package eu.velvevo.orient.recordstruct.lib.map;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.utils.collection.IRecordableMap;
import eu.velvevo.orient.utils.collection.RecordableMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Dictionnaire clé -> valeur possédée. Les valeurs retirées ou remplacées sont signalées comme
 * retirées à la persistance suivante.
 */
public class ValueDictionary<V extends IValue<?>> extends ValueUpdatableAbstract<Map<String, V>> implements IValueInitable {

  /**
   * The initializer calls createUnderlying, which assigns fPojo itself and returns the same map.
   */
  protected Map<String, V> fPojo = createUnderlying(4);

  public ValueDictionary() {
  }

  public ValueDictionary(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  protected Map<String, V> createUnderlying(int pSize) {
    // Capacity never drops below 4: a count of 0 or 2 gives 4, a count of 10 gives 10. The map is
    // replaced, so earlier entries are dropped.
    fPojo = new RecordableMap<>(Math.max(pSize, 4));
    return fPojo;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.DICTIONARY;
  }

  @Override
  public Map<String, V> getPojo() {
    return fPojo;
  }

  public V get(String pKey) {
    return fPojo.get(pKey);
  }

  public V put(String pKey, V pValue) {
    V vOld = fPojo.put(pKey, pValue);
    // Dirty even when the key was new or the value unchanged; the replaced value is not queued
    // here.
    setDirty();
    return vOld;
  }

  public void putAll(Map<? extends String, ? extends V> pMap) {
    fPojo.putAll(pMap);
    setDirty();
  }

  public V remove(String pKey) {
    V vOld = fPojo.remove(pKey);
    // A missing key leaves the dirty flag as it was.
    if(vOld != null)
      setDirty();
    return vOld;
  }

  public Set<String> keySet() {
    return fPojo.keySet();
  }

  public int size() {
    return fPojo.size();
  }

  public boolean isEmpty() {
    return fPojo.isEmpty();
  }

  public void clear() {
    fPojo.clear();
    setDirty();
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue<?> pValue, Object pParams) {
    if("removeThisValue".equals(pEvent)) {
      // Matches by identity, not equals; the first entry holding that very value is removed
      // through remove, which sets dirty, and TRUE is returned at once so the iterator is not used
      // after the change. Any other event, or no match, gives null.
      for(Iterator<Map.Entry<String, V>> vIt = fPojo.entrySet().iterator(); vIt.hasNext();) {
        Map.Entry<String, V> vEntry = vIt.next();
        if(vEntry.getValue() == pValue) {
          remove(vEntry.getKey());
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<String, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // clear marks dirty even when both maps are empty; the source must be a ValueDictionary, and
    // each value is copied with this as owner.
    clear();
    for(Map.Entry<String, V> vEntry : ((ValueDictionary<V>) pFromValue).fPojo.entrySet())
      put(vEntry.getKey(), (V) vEntry.getValue().copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    IStruct<?> vStruct = getStruct();
    pWriter.startValue(vStruct, 32 * fPojo.size());
    // Layout: entry count, then key string and value for each entry, in the map's iteration order.
    pWriter.addAsIntDynLength(fPojo.size());
    for(Map.Entry<String, V> vEntry : fPojo.entrySet()) {
      pWriter.addAsString(vEntry.getKey());
      vEntry.getValue().writeValue(pWriter);
    }
    pWriter.endValue(vStruct);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    initFromStream(pReader, pLen, pInitFromDb);
  }

  protected void initFromStream(StructReader pReader, int pLen, boolean pInitFromDb) {
    readFromStream(pReader, pLen);
    fDirty = !pInitFromDb;
  }

  @SuppressWarnings("unchecked")
  protected void readFromStream(StructReader pReader, int pLen) {
    int vSize = pReader.getAsIntDynLength();
    // A new map sized from the count replaces the current one, so a re-read never merges with old
    // entries.
    createUnderlying(vSize);
    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++) {
      String vKey = pReader.getAsString();
      fPojo.put(vKey, (V) pReader.getAsValue());
    }
    pReader.popOwner();
    ((IRecordableMap<String, V>) fPojo).startRecording();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      // The dictionary itself is visited first; its values only when that answer is gotoNext, over
      // a snapshot, stopping at the first stopVisiting.
      for(V vValue : new ArrayList<>(fPojo.values())) {
        if(vValue.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    for(V vValue : fPojo.values())
      vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Live values get the caller's flag, then each value popped from the map's removed list gets
    // true.
    for(V vValue : new ArrayList<>(fPojo.values()))
      vValue.onPersist(pStep, pRecord, pRemovedValue);
    for(V vValue : ((IRecordableMap<String, V>) fPojo).popRemovedValues())
      vValue.onPersist(pStep, pRecord, true);
    fDirty = false;
  }

}
