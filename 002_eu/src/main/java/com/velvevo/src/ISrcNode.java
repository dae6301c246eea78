package com.velvevo.src;

/**
 * Un contenu placé dans une arborescence et identifié par son URI.
 */
public interface ISrcNode extends ISrcContent {

  String getSrcUri();

  /**
   * @return le noeud enfant de ce nom (qui peut ne pas exister encore).
   */
  ISrcNode findNodeChild(String pName);

}
