package com.velvevo.src;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import java.util.ArrayList;
import java.util.List;

/**
 * Un contenu placé dans une arborescence et identifié par son URI.
 */
public interface ISrcNode extends ISrcContent, ISrcServer {

  ISrcAspectDef<ISrcNode> TYPE = new SrcAspectDef<>(ISrcNode.class);

  String getSrcUri();

  /**
   * @return le noeud enfant de ce nom (qui peut ne pas exister encore).
   */
  ISrcNode findNodeChild(String pName);

  /**
   * @return les noeuds enfants existants, ajoutés à pListToAppend (créée si null).
   */
  default List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    List<String> vNames = listChildrenNames(new ArrayList<>(), 0);
    if(vNames != null)
      for(String vName : vNames)
        vList.add(findNodeChild(vName));
    return vList;
  }

}
