package com.velvevo.src.feature.collections;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Collections de sources rangées hors de l'arborescence (ex. "air"), gérées par la racine.
 */
public interface ISrcCollectionHandler {

  /**
   * Looked up on the root node by SrcFeatureCollections.scanCollection.
   */
  ISrcAspectDef<ISrcCollectionHandler> TYPE = new SrcAspectDef<>(ISrcCollectionHandler.class);

  /**
   * @return la nouvelle entrée de la collection, de contenu pStream.
   */
  ISrcContent createEntry(String pCollection, InputStream pStream, Map<String, Object> pOptions) throws Exception;

  /**
   * Déplace pNode dans la collection.
   *
   * @return le noeud dans la collection.
   */
  ISrcNode addEntry(String pCollection, ISrcNode pNode, Map<String, Object> pOptions) throws Exception;

  /**
   * @return les entrées de la collection, ou null si elle est inconnue.
   */
  Iterator<ISrcContent> scanCollection(String pCollection) throws Exception;

}
