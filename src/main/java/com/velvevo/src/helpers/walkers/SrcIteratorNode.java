package com.velvevo.src.helpers.walkers;

import com.velvevo.src.ISrcNode;

import java.util.Iterator;

/**
 * Parcours des enfants existants d'une racine : firstChild() descend sur le premier, nextSibling()
 * passe au suivant.
 */
public class SrcIteratorNode<T extends ISrcNode> {

  protected final T fRoot;

  protected T fCurrent;

  protected Iterator<ISrcNode> fSiblings;

  public SrcIteratorNode(T pRoot) {
    fRoot = pRoot;
    // The root is the current node until a child is reached.
    fCurrent = pRoot;
  }

  public T getRoot() {
    return fRoot;
  }

  public T getCurrentNode() {
    return fCurrent;
  }

  /**
   * @return le premier enfant de la racine, devenu le noeud courant, ou null s'il n'y en a pas.
   */
  public T firstChild() {
    // Each call restarts from the first child.
    fSiblings = fRoot.listChildrenNodes(null).iterator();
    return nextSibling();
  }

  /**
   * @return l'enfant suivant, devenu le noeud courant, ou null à la fin.
   */
  @SuppressWarnings("unchecked")
  public T nextSibling() {
    // Before firstChild, or at the end, this returns null and the current node stays the last one
    // reached.
    if(fSiblings == null || !fSiblings.hasNext())
      return null;
    fCurrent = (T) fSiblings.next();
    return fCurrent;
  }

}
