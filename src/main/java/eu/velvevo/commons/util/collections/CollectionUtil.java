/*
 * Returns the JDK's shared empty iterator, typed to the caller's element type.
 */
package eu.velvevo.commons.util.collections;

import java.util.Collections;
import java.util.Iterator;

public class CollectionUtil {

  public static <T> Iterator<T> emptyIterator() {
    return Collections.emptyIterator();
  }

}
