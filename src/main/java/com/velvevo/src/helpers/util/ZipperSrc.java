/*
 * Writes a node's descendants into a zip on the given stream. zipSrcNode wraps the stream,
 * recurses through xZipChildren starting from an empty prefix, and finishes the archive without
 * closing the underlying stream. Entry names are paths relative to the starting node, which gets
 * no entry itself.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.collections.IPredicate;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zippe l'arborescence d'un noeud (ses descendants, chemins relatifs au noeud).
 */
public class ZipperSrc {

  /**
   * @param pFilter noeuds retenus, ou null pour tous.
   * @param pOut reste ouvert (le zip y est terminé).
   */
  public void zipSrcNode(ISrcNode pNode, IPredicate<ISrcNode> pFilter, OutputStream pOut) throws Exception {
    ZipOutputStream vZip = new ZipOutputStream(pOut);
    xZipChildren(pNode, "", pFilter, vZip);
    vZip.finish();
  }

  protected void xZipChildren(ISrcNode pFolder, String pPrefix, IPredicate<ISrcNode> pFilter, ZipOutputStream pZip) throws Exception {
    List<String> vNames = pFolder.listChildrenNames(new ArrayList<>(), 0);
    for(String vName : vNames) {
      ISrcNode vChild = pFolder.findNodeChild(vName);
      if(pFilter != null && !pFilter.match(vChild))
        continue;
      // Status 1 is zipped with its content; status 2 becomes a directory entry and is recursed
      // into; any other status is skipped. A child rejected by the filter loses its whole subtree.
      if(vChild.getContentStatus() == 1) {
        pZip.putNextEntry(new ZipEntry(pPrefix + vName));
        StreamUtils.write(vChild.newInputStream(false), pZip);
        pZip.closeEntry();
      } else if(vChild.getContentStatus() == 2) {
        // A trailing slash marks a directory entry: child "img" under prefix "doc/" gives
        // "doc/img/", and its children get that prefix.
        pZip.putNextEntry(new ZipEntry(pPrefix + vName + "/"));
        pZip.closeEntry();
        xZipChildren(vChild, pPrefix + vName + "/", pFilter, pZip);
      }
    }
  }

}
