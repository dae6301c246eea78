/*
 * Holds an ordered map from comparable key values to owned values; the TreeMap keeps iteration and
 * the stream in the keys' compareTo order. Every value that put replaces or remove drops is queued
 * in fRemoved, and onPersist passes the live values with the caller's flag and the queued ones
 * with the removed flag set, then empties the queue. Mutators mark the value dirty, while a read
 * from a database stream leaves it clean.
 */
package eu.velvevo.orient.recordstruct.lib.bigable;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Dictionnaire trié de valeurs, les clés étant elles-mêmes des valeurs comparables. Les valeurs
 * retirées sont signalées comme retirées à la persistance suivante.
 */
public class ValueBigableSortedMap<K extends IValue<?> & Comparable<K>, V extends IValue<?>> extends ValueUpdatableAbstract<SortedMap<K, V>> implements IValueInitable {

  protected final TreeMap<K, V> fMap = new TreeMap<>();

  /**
   * Created lazily on the first removal and set back to null by onPersist, so it is null whenever
   * no removed value is waiting.
   */
  protected ArrayList<V> fRemoved;

  public ValueBigableSortedMap() {
  }

  public ValueBigableSortedMap(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.BIGABLE_SORTEDMAP;
  }

  @Override
  public SortedMap<K, V> getPojo() {
    return Collections.unmodifiableSortedMap(fMap);
  }

  public boolean isEmpty() {
    return fMap.isEmpty();
  }

  public int size() {
    return fMap.size();
  }

  public V get(K pKey) {
    return fMap.get(pKey);
  }

  public V put(K pKey, V pValue) {
    V vOld = fMap.put(pKey, pValue);
    // A new key gives null here, which removed ignores; a replaced value is queued. Dirty is set
    // even when the very same value is put again.
    removed(vOld);
    setDirty();
    return vOld;
  }

  public V remove(K pKey) {
    V vOld = fMap.remove(pKey);
    if(vOld != null) {
      removed(vOld);
      setDirty();
    }
    return vOld;
  }

  protected void removed(V pValue) {
    if(pValue == null)
      return;
    if(fRemoved == null)
      fRemoved = new ArrayList<>();
    fRemoved.add(pValue);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<SortedMap<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Iterates a snapshot because remove changes fMap; going through remove queues every old value
    // for onPersist. Source keys are shared, only values are copied with this as owner, and the
    // source must be a ValueBigableSortedMap.
    for(K vKey : new ArrayList<>(fMap.keySet()))
      remove(vKey);
    ((ValueBigableSortedMap<K, V>) pFromValue).fMap.forEach((pKey, pValue) -> put(pKey, (V) pValue.copy(this, pObjective)));
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 32 * fMap.size());
    // Layout: entry count, then each key value followed by its value, in ascending key order.
    pWriter.addAsIntDynLength(fMap.size());
    fMap.forEach((pKey, pValue) -> {
      pKey.writeValue(pWriter);
      pValue.writeValue(pWriter);
    });
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    pReader.pushOwner(this);
    // Entries are added to whatever fMap already holds; nothing is cleared first, and a key read
    // twice keeps the later value.
    for(int i = pReader.getAsIntDynLength(); i > 0; i--) {
      K vKey = pReader.getAsValue();
      fMap.put(vKey, pReader.getAsValue());
    }
    pReader.popOwner();
    // Data loaded from the database matches what is stored, so it stays clean; any other stream
    // source leaves it dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    for(V vValue : new ArrayList<>(fMap.values()))
      vValue.onPersist(pStep, pRecord, pRemovedValue);
    if(fRemoved != null) {
      // The queue is detached before the callbacks run, so values removed during them go into a
      // new list handled at the next persist.
      ArrayList<V> vRemoved = fRemoved;
      fRemoved = null;
      for(V vValue : vRemoved)
        vValue.onPersist(pStep, pRecord, true);
    }
    fDirty = false;
  }

}
