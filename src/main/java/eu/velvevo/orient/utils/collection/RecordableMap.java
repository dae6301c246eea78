/*
 * Keeps entries in insertion order while collecting each non-null value that put, putAll, remove
 * or clear pushes out. A caller calls startRecording, edits the map, then takes the displaced
 * values once with popRemovedValues.
 */
package eu.velvevo.orient.utils.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IRecordableMap} sur une LinkedHashMap (ordre d'insertion). Seuls put, putAll, remove et
 * clear enregistrent les valeurs retirées.
 */
public class RecordableMap<K, V> extends LinkedHashMap<K, V> implements IRecordableMap<K, V> {

  private static final long serialVersionUID = 1L;

  /**
   * Null until a value is recorded; popRemovedValues hands this list out and resets the field, so
   * each pop starts a fresh list.
   */
  protected transient List<V> fRemoved;

  public RecordableMap(int pInitialCapacity) {
    super(pInitialCapacity);
  }

  @Override
  public void startRecording() {
    fRemoved = null;
  }

  @Override
  public List<V> popRemovedValues() {
    List<V> vRemoved = fRemoved;
    fRemoved = null;
    return vRemoved != null ? vRemoved : Collections.<V> emptyList();
  }

  protected void record(V pValue) {
    if(pValue == null)
      return;
    if(fRemoved == null)
      fRemoved = new ArrayList<>();
    fRemoved.add(pValue);
  }

  @Override
  public V put(K pKey, V pValue) {
    V vOld = super.put(pKey, pValue);
    // Putting the same instance again removes nothing, so only a different old value is recorded:
    // replacing A by B records A, while putting A again records nothing.
    if(vOld != pValue)
      record(vOld);
    return vOld;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> pMap) {
    for(Map.Entry<? extends K, ? extends V> vEntry : pMap.entrySet())
      put(vEntry.getKey(), vEntry.getValue());
  }

  @Override
  public V remove(Object pKey) {
    V vOld = super.remove(pKey);
    record(vOld);
    return vOld;
  }

  @Override
  public void clear() {
    // Values are recorded before super.clear() empties values(), otherwise nothing would be left
    // to collect.
    for(V vValue : values())
      record(vValue);
    super.clear();
  }

}
