/*
 * Read-only view chaining several collections: iteration walks the sub-collections in order, and
 * size sums their sizes on each call, so changes made to them show through.
 */
package eu.velvevo.commons.util.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * Vue en lecture de la concaténation de plusieurs collections.
 */
public class ConcatenedCollection<T> extends AbstractCollection<T> {

  protected Collection<? extends Collection<? extends T>> fSubs;

  public ConcatenedCollection(Collection<? extends Collection<? extends T>> pSubs) {
    fSubs = pSubs;
  }

  @Override
  public Iterator<T> iterator() {
    final Iterator<? extends Collection<? extends T>> vSubs = fSubs.iterator();
    return new IteratorBufferedNextBase<T>() {
      Iterator<? extends T> fCurrent;

      @Override
      public boolean hasNext() {
        // An element already buffered by an earlier hasNext is kept, so repeated calls skip
        // nothing.
        if(fNext != null)
          return true;
        // Skips empty sub-collections: for [[], [1]] the first iterator is empty, so the loop
        // moves on to the second and buffers 1.
        while(fCurrent == null || !fCurrent.hasNext()) {
          if(!vSubs.hasNext())
            return false;
          fCurrent = vSubs.next().iterator();
        }
        fNext = fCurrent.next();
        return true;
      }
    };
  }

  @Override
  public int size() {
    int vSize = 0;
    for(Collection<? extends T> vSub : fSubs)
      vSize += vSub.size();
    return vSize;
  }

}
