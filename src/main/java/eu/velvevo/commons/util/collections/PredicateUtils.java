/*
 * Combines IPredicate instances into AND, OR and NOT filters and provides scanning helpers for
 * parsing text expressions. The and/or builders grow an existing composite in place rather than
 * nesting. The scanning helpers advance a shared MutableInt cursor, never past pEnd, so one cursor
 * threads through successive calls over the same text.
 */
package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.MutableInt;
import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PredicateUtils {

  public static class PredicateAnd<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateAnd() {
    }

    public PredicateAnd(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateAnd(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    /**
     * An empty AND matches everything, and evaluation stops at the first failing sub-predicate.
     */
    @Override
    public boolean match(E pEntry) {
      for (IPredicate<E> vEntry : this) {
        if (!vEntry.match(pEntry)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public String toString() {
      final StringBuilder vSb = new StringBuilder();
      vSb.append("AND(");
      for (IPredicate<E> vEntry : this) {
        vSb.append(vEntry).append(", ");
      }
      // Drops the trailing ", "; an empty list prints AND().
      if(!isEmpty())
        vSb.setLength(vSb.length() - 2);
      vSb.append(")");
      return vSb.toString();
    }
  }

  public static class PredicateOr<E> extends ArrayList<IPredicate<E>> implements IPredicate<E> {

    public PredicateOr() {
    }

    public PredicateOr(Collection<? extends IPredicate<E>> pC) {
      super(pC);
    }

    public PredicateOr(int pInitialCapacity) {
      super(pInitialCapacity);
    }

    @Override
    public boolean match(E pEntry) {
      // An empty OR also matches everything, so it filters nothing out.
      if(isEmpty())
        return true;      
      for (IPredicate<E> vEntry : this) {
        if (vEntry.match(pEntry)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public String toString() {
      final StringBuilder vSb = new StringBuilder();
      vSb.append("OR(");
      for (IPredicate<E> vEntry : this) {
        vSb.append(vEntry).append(", ");
      }
      if(!isEmpty())
        vSb.setLength(vSb.length() - 2);
      vSb.append(")");
      return vSb.toString();
    }
  }

  public static class PredicateNot<E> implements IPredicate<E> {
    protected IPredicate<E> fSubPredicate;

    public PredicateNot() {
    }

    public PredicateNot(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    public IPredicate<E> getSubPredicate() {
      return fSubPredicate;
    }

    public void setSubPredicate(IPredicate<E> pSubPredicate) {
      fSubPredicate = pSubPredicate;
    }

    @Override
    public boolean match(E pEntry) {
      // A NOT without a sub-predicate matches nothing.
      if (fSubPredicate == null) {
        return false;
      }
      return !fSubPredicate.match(pEntry);
    }

    @Override
    public String toString() {
      return "NOT(" + fSubPredicate + ")";
    }
  }

  /**
   * A null operand returns the other one. If pCurrent is already a PredicateOr, pNew is appended
   * to it and the same object is returned, so the caller's predicate changes; any other pCurrent,
   * even a PredicateAnd, is wrapped in a new OR.
   */
  public static <E> IPredicate<E> or(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    if (pCurrent == null) {
      return pNew;
    }
    if (pNew == null) {
      return pCurrent;
    }
    if (pCurrent instanceof PredicateOr) {
      ((PredicateOr<E>) pCurrent).add(pNew);
      return pCurrent;
    }
    else {
      PredicateOr<E> vOr = new PredicateOr<>();
      vOr.add(pCurrent);
      vOr.add(pNew);
      return vOr;
    }
  }

  public static <E> IPredicate<E> and(IPredicate<E> pCurrent, IPredicate<E> pNew) {
    if (pCurrent == null) {
      return pNew;
    }
    if (pNew == null) {
      return pCurrent;
    }
    if (pCurrent instanceof PredicateAnd) {
      ((PredicateAnd<E>) pCurrent).add(pNew);
      return pCurrent;
    }
    else {
      PredicateAnd<E> vAnd = new PredicateAnd<>();
      vAnd.add(pCurrent);
      vAnd.add(pNew);
      return vAnd;
    }
  }

  public static final void eatWhiteSpace(CharSequence pCs, MutableInt pCursor, int pEnd) {
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if (vC == ' ' || vC == '\t') {
        ++pCursor.fValue;
      }
      else {
        return;
      }
    }
  }

  /**
   * Accepts only ASCII letters, digits and underscores; null means the cursor did not move.
   */
  public static final CharSequence getWord(CharSequence pCs, MutableInt pCursor, int pEnd) {
    int vStart = pCursor.fValue;
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if ((vC >= 'a' && vC <= 'z') || (vC >= '0' && vC <= '9') || (vC >= 'A' && vC <= 'Z') || vC == '_') {
        ++pCursor.fValue;
      }
      else {
        break;
      }
    }
    return (vStart < pCursor.fValue) ? pCs.subSequence(vStart, pCursor.fValue) : null;
  }

  /**
   * Stops only at a space or tab, so parentheses and commas are included.
   */
  public static final CharSequence getChars(CharSequence pCs, MutableInt pCursor, int pEnd) {
    int vStart = pCursor.fValue;
    while (pCursor.fValue < pEnd) {
      char vC = pCs.charAt(pCursor.fValue);
      if (vC == ' ' || vC == '\t') {
        break;
      }
      ++pCursor.fValue;
    }
    return (vStart < pCursor.fValue) ? pCs.subSequence(vStart, pCursor.fValue) : null;
  }

  /**
   * Returns null without moving the cursor when no '(' is there. The list ends at the first ')',
   * with no nesting, and the cursor ends past it. Example: "(a, b)" gives ["a","b"], while "()"
   * gives one empty parameter.
   */
  public static final List<CharSequence> getParams(CharSequence pCs, MutableInt pCursor, int pEnd) {
    if (pCursor.fValue < pEnd && pCs.charAt(pCursor.fValue) == '(') {
      ++pCursor.fValue;
      List<CharSequence> vParams = new ArrayList<>();
      int vStart = pCursor.fValue;
      while (pCursor.fValue < pEnd) {
        char vC = pCs.charAt(pCursor.fValue);
        if (vC == ',') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          vStart = ++pCursor.fValue;
        }
        else if (vC == ')') {
          vParams.add(trimSpaces(pCs, vStart, pCursor.fValue));
          ++pCursor.fValue;
          return vParams;
        }
        else {
          ++pCursor.fValue;
        }
      }
      throw new ScException("Expression not well formed : function not ended by ')': " + pCs);
    }
    return null;
  }

  /**
   * An all-blank range yields an empty sequence.
   */
  public static final CharSequence trimSpaces(CharSequence pCs, int pStart, int pEnd) {
    for (; pStart < pEnd; pStart++) {
      char vC = pCs.charAt(pStart);
      if (vC != ' ' && vC != '\t') {
        break;
      }
    }
    for (; pStart < pEnd; pEnd--) {
      char vC = pCs.charAt(pEnd - 1);
      if (vC != ' ' && vC != '\t') {
        break;
      }
    }
    return pCs.subSequence(pStart, pEnd);
  }

}
