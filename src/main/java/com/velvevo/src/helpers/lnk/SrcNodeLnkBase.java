package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

/**
 * Base des noeuds chaînés à leur parent. L'URI d'une racine est "", celle d'un enfant est l'URI du
 * parent suivie de "/" et du nom ; elle est calculée au premier appel sauf si fUri est déjà posée.
 */
public abstract class SrcNodeLnkBase implements ISrcNodeLnk {

  protected ISrcNodeLnk fParent;

  /**
   * Cached URI. Null means it is rebuilt on the next getSrcUri.
   */
  protected String fUri;

  @Override
  public ISrcNodeLnk getNodeLnkParent() {
    return fParent;
  }

  @Override
  public ISrcNodeLnk setNodeLnkParent(ISrcNodeLnk pParent) {
    fParent = pParent;
    // Only this node's cache is cleared. Descendants keep the URI they already built.
    fUri = null;
    return this;
  }

  @Override
  public String getSrcUri() {
    // For example, a root gives "", its child "a" gives "/a", and that child's child "b" gives
    // "/a/b".
    if(fUri == null)
      fUri = fParent == null ? "" : fParent.getSrcUri() + "/" + getContentName();
    return fUri;
  }

  @Override
  public String getContentName() {
    return getOriginalContentName();
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    return findChild(pName);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // Any other aspect definition gets null here.
    if(pDefinition == ISrcNode.TYPE || pDefinition == ISrcContent.TYPE)
      return (T) this;
    return null;
  }

  @Override
  public String getContentType() {
    return null;
  }

  /**
   * @return l'enfant de ce nom, chaîné à ce noeud (il peut ne pas exister).
   */
  protected abstract ISrcNodeLnk findChild(String pChildName);

  protected abstract String getOriginalContentName();

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getSrcUri() + "]";
  }

}
