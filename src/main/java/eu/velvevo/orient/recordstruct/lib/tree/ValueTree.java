package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.Map;
import java.util.TreeMap;

/**
 * Arbre trié par clé d'objets simples (ni valeurs ni liens), écrits par sa {@link StructTree}. Sa
 * map (getPojo) se modifie directement : toute modification marque la valeur et son record.
 */
public class ValueTree<K, V> extends ValueUpdatableAbstract<Map<K, V>> implements IValueInitable {

  protected StructTree<K, V> fStruct;

  /** Faux pendant l'initialisation, qui ne modifie pas la valeur. */
  protected boolean fTracking;

  /**
   * Every put, remove or clear goes through these overrides. Each one marks the tree before the
   * change, whether or not the map actually changes.
   */
  protected final TreeMap<K, V> fPojo = new TreeMap<K, V>() {
    private static final long serialVersionUID = 1L;

    @Override
    public V put(K pKey, V pValue) {
      markDirty();
      return super.put(pKey, pValue);
    }

    @Override
    public V remove(Object pKey) {
      markDirty();
      return super.remove(pKey);
    }

    @Override
    public void clear() {
      markDirty();
      super.clear();
    }
  };

  /**
   * Has no effect until initialisation ends, so loading entries does not mark the tree dirty.
   */
  protected void markDirty() {
    if(fTracking)
      setDirty();
  }

  @Override
  public StructTree<K, V> getStruct() {
    return fStruct;
  }

  @Override
  public Map<K, V> getPojo() {
    return fPojo;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Once tracking is on, clear marks the tree dirty before the other tree's entries are added.
    fPojo.clear();
    fPojo.putAll(((ValueTree<K, V>) pFromValue).fPojo);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Size hint of 32 bytes per entry. The layout is the count, then a key and a value written by
    // the structure for each entry.
    pWriter.startValue(fStruct, 32 * fPojo.size());
    pWriter.addAsIntDynLength(fPojo.size());
    for(Map.Entry<K, V> vEntry : fPojo.entrySet()) {
      fStruct.writeKey(pWriter, vEntry.getKey());
      fStruct.writeEntryValue(pWriter, vEntry.getValue());
    }
    pWriter.endValue(fStruct);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = (StructTree<K, V>) pStruct;
    // Counts down from the stored entry count. A count of 0 leaves the tree empty.
    for(int i = pReader.getAsIntDynLength(); i > 0; i--) {
      K vKey = fStruct.readKey(pReader);
      fPojo.put(vKey, fStruct.readEntryValue(pReader));
    }
    // A tree read from the database starts clean. One read from any other stream must be
    // persisted.
    fDirty = !pInitFromDb;
    fTracking = true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (StructTree<K, V>) pStruct;
    // A null pojo gives an empty tree. Any other pojo that is not a Map throws.
    if(pPojo instanceof Map)
      fPojo.putAll((Map<K, V>) pPojo);
    else if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
    fTracking = true;
  }

}
