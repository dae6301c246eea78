package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;
import com.velvevo.src.feature.paths.SrcFeaturePaths;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.util.SrcNodeNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Un contenu placé dans une arborescence et identifié par son URI.
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  /**
   * The aspect under which a node returns itself; compared by identity like every ISrcAspectDef.
   */
  ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<>(ISrcNode.class);

  /** Un noeud sans contenu, hors de toute arborescence. */
  ISrcNode NULL = new SrcNodeNull();

  /**
   * Used as a prefix by findNodeByUri, so descendants' URIs start with it.
   */
  String getSrcUri();

  /**
   * @return le noeud enfant de ce nom (qui peut ne pas exister encore).
   */
  ISrcNode findNodeChild(String pName);

  /**
   * @return le noeud de cette URI parmi ce noeud et ses descendants (qui peut ne pas exister
   *         encore), NULL si l'URI est hors de ce noeud.
   */
  default ISrcNode findNodeByUri(String pUri) {
    String vUri = getSrcUri();
    // Same URI returns this very node, without any lookup.
    if(pUri.equals(vUri))
      return this;
    // For example, with this URI "/a" and pUri "/a/b/c", the rest "/b/c" is walked child by child.
    // An absent node is still returned, because pNullIfMissing is false.
    return SrcFeatureUris.isAncestor(vUri, pUri) ? SrcFeaturePaths.findNodeByPath(this, pUri.substring(vUri.length()), false) : NULL;
  }

  /**
   * @return les noeuds enfants existants, ajoutés à pListToAppend (créée si null).
   */
  default List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    // 0 asks for files and folders alike; a null list of names yields no children rather than an
    // error.
    List<String> vNames = listChildrenNames(new ArrayList<>(), 0);
    if(vNames != null)
      for(String vName : vNames)
        vList.add(findNodeChild(vName));
    return vList;
  }

}
