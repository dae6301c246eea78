package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.helpers.lnk.SrcNodeLnkWrapper;

/**
 * Vue d'une source comme racine d'une arborescence : son URI est "", celles de ses descendants lui
 * sont relatives ; contenus et aspects restent ceux de la source.
 */
public class SrcFeatureRelocate {

  /**
   * @return la vue de pNode comme racine, null si pNode est null.
   */
  public static ISrcNode relocateAsRoot(ISrcNode pNode) {
    // Null in gives null out, so an absent lookup result can be passed directly.
    return pNode != null ? new RelocatedNode(pNode) : null;
  }

  protected static class RelocatedNode extends SrcNodeLnkWrapper {

    protected RelocatedNode(ISrcNode pNode) {
      super(pNode);
      // L'URI se calcule depuis la racine relocalisée.
      fUri = null;
    }

    @Override
    protected SrcNodeLnkWrapper wrapChild(ISrcNode pChild) {
      // Descendants are relocated too, keeping their URIs relative to the same root.
      return new RelocatedNode(pChild);
    }

  }

}
