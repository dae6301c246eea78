/*
 * A yes-or-no test on one entry; true when it matches.
 */
package eu.velvevo.commons.util.collections;

public interface IPredicate<E> {

  boolean match(E pEntry);

}
