package eu.velvevo.orient.recordstruct.lib.tree;

import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.StructBase;

/**
 * Structure d'un arbre trié {@link ValueTree} : elle écrit et relit ses clés et ses valeurs.
 */
public abstract class StructTree<K, V> extends StructBase<ValueTree<K, V>> {

  public StructTree(String pName) {
    // Each ValueTree is created empty. initFromStream or initFromPojo later binds it to this
    // structure.
    super(pName, ValueTree::new);
  }

  /**
   * writeKey and readKey must read back exactly what was written, and likewise for entry values.
   * Entries have no length prefix, so one wrong read shifts every later read.
   */
  public abstract void writeKey(IStructWriter pWriter, K pKey);

  public abstract K readKey(StructReader pReader);

  public abstract void writeEntryValue(IStructWriter pWriter, V pValue);

  public abstract V readEntryValue(StructReader pReader);

}
