package eu.velvevo.commons.util.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Itérateur dont hasNext() prépare l'élément suivant dans fNext (null s'il n'y en a plus) ; next()
 * le rend et le consomme.
 */
public abstract class IteratorBufferedNextBase<T> implements Iterator<T> {

  /**
   * Null marks an empty buffer; hasNext implementations check it before fetching.
   */
  protected T fNext;

  @Override
  public T next() {
    if(!hasNext())
      throw new NoSuchElementException();
    // Clearing fNext makes the next hasNext fetch a fresh element.
    T vNext = fNext;
    fNext = null;
    return vNext;
  }

}
