package com.velvevo.src.feature.paths;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.SrcNodeLnkWrapper;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.wsp.item.IWspSrc;

import java.util.ArrayList;
import java.util.List;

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
    // Only empty segments are skipped. "." and ".." are passed to findNodeChild as plain names.
    for(String vName : pPath.split("/")) {
      if(!vName.isEmpty())
        vNode = vNode.findNodeChild(vName);
    }
    // With pNullIfMissing false, the absent node is returned so that it can be created.
    return pNullIfMissing && vNode.getContentStatus() <= 0 ? null : vNode;
  }

  public static ISrcNode findNodeByPath(ISrcNode pFrom, String pPath, boolean pNullIfMissing) {
    // The cast holds because findContentByPath returns either the ISrcNode it walked to or null.
    return (ISrcNode) findContentByPath(pFrom, pPath, pNullIfMissing);
  }

  /**
   * @param pPath un chemin relatif à pBaseUri ("a/../b", "./c"), ou absolu ("/x").
   * @param pBaseIsFile true si pBaseUri est celle d'un fichier : le chemin part de son dossier.
   * @return l'URI résolue, sans "." ni "..".
   */
  public static String resolvePath2Uri(String pPath, String pBaseUri, boolean pBaseIsFile) {
    List<String> vSegments = new ArrayList<>();
    // An absolute path ignores the base entirely.
    if(!pPath.startsWith("/")) {
      for(String vName : (pBaseIsFile ? SrcFeatureUris.extractParentFromUri(pBaseUri) : pBaseUri).split("/"))
        if(!vName.isEmpty())
          vSegments.add(vName);
    }
    for(String vName : pPath.split("/")) {
      // Going up beyond the root is silently dropped. For example, with base "/x/y" as a folder,
      // "../../../z" gives "/z", and "../z" gives "/x/z".
      if(vName.equals("..")) {
        if(!vSegments.isEmpty())
          vSegments.remove(vSegments.size() - 1);
      } else if(!vName.isEmpty() && !vName.equals(".")) {
        vSegments.add(vName);
      }
    }
    // "" stands for the root, matching SrcFeatureIds.findNodeByRefUri.
    return vSegments.isEmpty() ? "" : "/" + String.join("/", vSegments);
  }

  /**
   * @return un noeud qui présente pFrom et dont les chemins partent du dossier de pFrom, "wsp:"
   *         menant à la racine de son atelier.
   * @param pAgent l'agent pour lequel les chemins sont résolus.
   */
  public static ISrcNode newSrcNodeResolver(ISrcNode pFrom, IAgent pAgent) {
    return new SrcNodeResolver(pFrom);
  }

  protected static class SrcNodeResolver extends SrcNodeLnkWrapper {

    protected SrcNodeResolver(ISrcNode pNode) {
      super(pNode);
    }

    @Override
    protected SrcNodeLnkWrapper wrapChild(ISrcNode pChild) {
      // Children stay wrapped, so paths keep resolving the same way further down.
      return new SrcNodeResolver(pChild);
    }

    @Override
    public ISrcNode findNodeChild(String pName) {
      IHWorkspace vWsp = fNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      // Outside a workspace, names are resolved as plain children.
      if(vWsp == null)
        return fNode.findNodeChild(pName);
      if(pName.equals("wsp:"))
        return vWsp.findNodeByUri("");
      // The name is looked up in this node's parent folder, so from a file, "b" names a sibling of
      // that file.
      return vWsp.findNodeByUri(SrcFeatureUris.extractParentFromUri(fNode.getSrcUri())).findNodeChild(pName);
    }

  }

}
