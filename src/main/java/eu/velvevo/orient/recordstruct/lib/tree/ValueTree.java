/*
 * Keeps a key-sorted map of plain objects for a record value and serializes it through its
 * StructTree as an entry count followed by key and value pairs. Changes made through the map from
 * getPojo, its entries or its iterators reach markDirty, which marks the value only once fTracking
 * is set. Both init methods fill fPojo first and set fTracking last, so loading is not counted as
 * a change.
 */
package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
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
   * Overrides put, remove and clear so that direct changes mark the value; calls made while
   * fTracking is false, as during init, change the map without marking it.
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
   * La map de getPojo : elle passe par fPojo, et ses entrées et ses itérateurs marquent aussi la
   * valeur quand ils la modifient.
   */
  protected final Map<K, V> fPojoView = new AbstractMap<K, V>() {

    // get and containsKey delegate to the TreeMap for a logarithmic lookup instead of
    // AbstractMap's linear scan over entrySet.
    @Override
    public V get(Object pKey) {
      return fPojo.get(pKey);
    }

    @Override
    public boolean containsKey(Object pKey) {
      return fPojo.containsKey(pKey);
    }

    // AbstractMap's own put throws UnsupportedOperationException, so this override is what makes
    // the view writable.
    @Override
    public V put(K pKey, V pValue) {
      return fPojo.put(pKey, pValue);
    }

    @Override
    public V remove(Object pKey) {
      return fPojo.remove(pKey);
    }

    @Override
    public void clear() {
      fPojo.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {
        @Override
        public int size() {
          return fPojo.size();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
          Iterator<Map.Entry<K, V>> vIt = fPojo.entrySet().iterator();
          return new Iterator<Map.Entry<K, V>>() {
            @Override
            public boolean hasNext() {
              return vIt.hasNext();
            }

            @Override
            public Map.Entry<K, V> next() {
              Map.Entry<K, V> vEntry = vIt.next();
              // Hands out a copy of the entry; setValue writes through to the TreeMap's entry and
              // also updates the copy, whose super call then returns the previous value.
              return new AbstractMap.SimpleEntry<K, V>(vEntry) {
                private static final long serialVersionUID = 1L;

                @Override
                public V setValue(V pValue) {
                  markDirty();
                  vEntry.setValue(pValue);
                  return super.setValue(pValue);
                }
              };
            }

            @Override
            public void remove() {
              // vIt.remove deletes from the TreeMap without going through fPojo.remove, so the
              // mark has to be made here.
              markDirty();
              vIt.remove();
            }
          };
        }
      };
    }
  };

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
    return fPojoView;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Map<K, V>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Clearing first makes the copy replace the contents instead of merging; the cast fails with
    // ClassCastException for a value that is not a ValueTree.
    fPojo.clear();
    fPojo.putAll(((ValueTree<K, V>) pFromValue).fPojo);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(fStruct, 32 * fPojo.size());
    // The count comes first because initFromStream reads it to know how many pairs follow; the
    // pairs are written in key order.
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
    // Reads the key before the value, as writeValue wrote them; a count of zero leaves the map
    // empty.
    for(int i = pReader.getAsIntDynLength(); i > 0; i--) {
      K vKey = fStruct.readKey(pReader);
      fPojo.put(vKey, fStruct.readEntryValue(pReader));
    }
    // A value not loaded from the database starts dirty; tracking starts only after the loop, so
    // the puts above do not mark it.
    fDirty = !pInitFromDb;
    fTracking = true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (StructTree<K, V>) pStruct;
    // A null pojo leaves the map empty, and any object that is not a Map is rejected.
    if(pPojo instanceof Map)
      fPojo.putAll((Map<K, V>) pPojo);
    else if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
    fTracking = true;
  }

}
