package eu.velvevo.commons.util.collections;

import java.util.AbstractList;

/**
 * Une liste qui ne garde rien : chaque élément ajouté est traité par add, par exemple pour filtrer
 * ou agréger ce qu'une méthode remplissant une liste lui donne.
 */
public abstract class ListFilterBase<T> extends AbstractList<T> {

  @Override
  public abstract boolean add(T pEntry);

  @Override
  public T get(int pIndex) {
    throw new IndexOutOfBoundsException(pIndex);
  }

  /**
   * Always empty: added entries are never stored, so get throws for every index.
   */
  @Override
  public int size() {
    return 0;
  }

}
