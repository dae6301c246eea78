/*
 * Declares the blob index tree struct when the class is initialized. Its anonymous StructTree
 * subclass defines the serialization. A key is written as its digest byte array. An entry value, a
 * chain of BlobIndexValue nodes, is written as a path count, then each node's path and reference
 * counter in chain order.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.manager.blob.impl.BlobIndexKey;
import eu.velvevo.orient.manager.blob.impl.BlobIndexValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;

import java.util.ArrayList;
import java.util.List;

/**
 * Structures d'arbres, déclarées au chargement de la classe.
 */
public class TypesTree {

  /**
   * Index des blobs : digest -> chaine des chemins (chemin, nombre de références).
   */
  public static final StructTree<BlobIndexKey, BlobIndexValue> TREE_BLOBS = new StructTree<BlobIndexKey, BlobIndexValue>("tree.blobs") {
    @Override
    public void writeKey(IStructWriter pWriter, BlobIndexKey pKey) {
      pWriter.addAsByteArray(pKey.fDigest);
    }

    @Override
    public BlobIndexKey readKey(StructReader pReader) {
      return new BlobIndexKey(pReader.getAsByteArray());
    }

    @Override
    public void writeEntryValue(IStructWriter pWriter, BlobIndexValue pValue) {
      // The count comes first so that readEntryValue knows how many path and counter pairs to read
      // back.
      pWriter.addAsIntDynLength(pValue.countPaths());
      for(BlobIndexValue vValue = pValue; vValue != null; vValue = vValue.getNext()) {
        pWriter.addAsString(vValue.getPath());
        pWriter.addAsIntDynLength(vValue.getRefCounter());
      }
    }

    @Override
    public BlobIndexValue readEntryValue(StructReader pReader) {
      List<Object[]> vPaths = new ArrayList<>();
      for(int i = pReader.getAsIntDynLength(); i > 0; i--)
        vPaths.add(new Object[] {pReader.getAsString(), pReader.getAsIntDynLength()});
      BlobIndexValue vValue = null;
      // Nodes are rebuilt from the last pair backwards so that each new node links to the one
      // built before it. For example, pairs A then B give node B first, then A pointing to B,
      // which restores the written chain order.
      for(int i = vPaths.size() - 1; i >= 0; i--)
        vValue = new BlobIndexValue((String) vPaths.get(i)[0], (Integer) vPaths.get(i)[1], vValue);
      return vValue;
    }
  };

}
