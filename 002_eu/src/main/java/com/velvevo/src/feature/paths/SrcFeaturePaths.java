package com.velvevo.src.feature.paths;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

/**
 * Accès aux contenus par un chemin relatif ("a/b/c").
 */
public class SrcFeaturePaths {

  /**
   * @param pNullIfMissing true : null si le contenu n'existe pas ; false : le contenu (absent) est
   *          rendu.
   */
  public static ISrcContent findContentByPath(ISrcNode pFrom, String pPath, boolean pNullIfMissing) {
    ISrcNode vNode = pFrom;
    for(String vName : pPath.split("/")) {
      if(!vName.isEmpty())
        vNode = vNode.findNodeChild(vName);
    }
    return pNullIfMissing && vNode.getContentStatus() <= 0 ? null : vNode;
  }

  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pNullIfMissing) {
    return (ISrcNode) findContentByPath(pFrom, pPath, pNullIfMissing);
  }

}
