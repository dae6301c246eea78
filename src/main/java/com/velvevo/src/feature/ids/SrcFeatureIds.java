package com.velvevo.src.feature.ids;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;

/**
 * Résolution des références aux sources : un chemin depuis la racine ("/a/b.xml", "" pour la
 * racine). Une référence par identifiant n'est résolue que par une source qui gère les ids.
 */
public class SrcFeatureIds {

  /**
   * @return le noeud référencé, qui peut ne pas exister.
   */
  public static ISrcNode findNodeByRefUri(ISrcNode pRoot, String pRefUri) {
    // Only "" or a path starting with '/' is accepted. Any other form is taken as an id, and ids
    // are refused here.
    if(pRefUri.length() > 0 && pRefUri.charAt(0) != '/')
      throw LogMgr.newException("Source id '%s' unknown : ids are not managed here.", pRefUri);
    ISrcNode vNode = pRoot;
    // Empty segments are skipped, so "" gives the root and "/a//b" gives the same node as "/a/b".
    for(String vName : pRefUri.split("/")) {
      if(!vName.isEmpty())
        vNode = vNode.findNodeChild(vName);
    }
    return vNode;
  }

}
