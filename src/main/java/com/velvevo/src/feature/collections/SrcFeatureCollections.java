package com.velvevo.src.feature.collections;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.util.Iterator;

/**
 * Accès aux collections d'une racine ({@link ISrcCollectionHandler}).
 */
public class SrcFeatureCollections {

  /**
   * @return les entrées de la collection, ou null si la racine ne la gère pas.
   */
  public static Iterator<ISrcContent> scanCollection(ISrcNode pRoot, String pCollection) throws Exception {
    ISrcCollectionHandler vHandler = pRoot.getAspect(ISrcCollectionHandler.TYPE);
    // Null when the root lacks the handler aspect, and also when the handler returns null for an
    // unknown collection.
    return vHandler != null ? vHandler.scanCollection(pCollection) : null;
  }

}
