package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcNode;

/**
 * Un noeud qui connaît son parent ; son URI est celle du parent suivie de son nom.
 */
public interface ISrcNodeLnk extends ISrcNode {

  /**
   * @return le parent, ou null pour une racine.
   */
  ISrcNodeLnk getNodeLnkParent();

  /**
   * @return ce noeud.
   */
  ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent);

}
