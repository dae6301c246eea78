package eu.velvevo.commons.util.collections;

import java.util.Iterator;

/**
 * Itérateur sur un itérateur sous-jacent (fSub) : next() transforme l'élément de fSub.
 */
public abstract class IteratorWrapperBase<T> implements Iterator<T> {

  /**
   * Typed as Iterator<?> because subclasses turn each element into a T in next().
   */
  protected Iterator<?> fSub;

  public IteratorWrapperBase(Iterator<?> pSub) {
    fSub = pSub;
  }

  @Override
  public boolean hasNext() {
    return fSub.hasNext();
  }

  @Override
  public void remove() {
    // Removes from the underlying source.
    fSub.remove();
  }

}
