/*
 * Keeps key/value pairs in two parallel arrays sorted by key, so lookups are binary searches and
 * inserts shift the tail. Keys that compare equal may repeat and always sit together as a
 * contiguous run. Most queries binary-search to any member of that run, then walk left or right to
 * its ends. Ordering comes from xCompare, and xAdd doubles both arrays together when they fill up.
 */
package eu.velvevo.commons.util.collections;

import eu.velvevo.commons.util.lang.TunneledException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;

public class CouplesObjectObject<K, V> implements Cloneable {

  /**
   * Keys in ascending xCompare order over 0 to fCount-1, with the matching value at the same index
   * of fValues; both arrays are always shifted together and slots from fCount on are kept null.
   */
  protected K[]            fKeys       = null;
  protected V[]            fValues     = null;
  protected Comparator<K>  fComparator;
  protected int            fCount      = 0;

  public CouplesObjectObject() {
    this(32, null);
  }

  public CouplesObjectObject(Comparator<K> pComparator) {
    this(32, pComparator);
  }

  public CouplesObjectObject(int pCapacity) {
    this(pCapacity, null);
  }

  @SuppressWarnings("unchecked")
  public CouplesObjectObject(int pCapacity, Comparator<K> pComparator) {
    fComparator = pComparator;
    fKeys = (K[]) new Object[pCapacity];
    fValues = (V[]) new Object[pCapacity];
  }

  /**
   * xFindIndexInsert returns whichever equal entry its search hits, so a new duplicate lands
   * somewhere inside the run, not necessarily at its end; order among equal keys is not insertion
   * order.
   */
  public void addCouple(K pKey, V pValue) {
    int vPos = xFindIndexInsert(pKey);
    xAdd(vPos, pKey, pValue);
  }

  /**
   * vIdx may point into the middle of the run, so the first loop scans forward from vIdx and the
   * second backward from vIdx-1, covering the whole run. Values match by equals or when both are
   * null.
   */
  public boolean addCoupleIfNotExist(K pKey, V pValue) {
    int vIdx = xFindIndexInsert(pKey);
    int vNext = vIdx;
    while (vNext >= 0 && vNext < fCount && xCompare(fKeys[vNext], pKey) == 0) {
      Object vVal = fValues[vNext];
      if (vVal == pValue || (vVal != null && vVal.equals(pValue))) {
        return false;
      }
      ++vNext;
    }
    int vPrev = vIdx - 1;
    while (vPrev >= 0 && vPrev < fCount && xCompare(fKeys[vPrev], pKey) == 0) {
      Object vVal = fValues[vPrev];
      if (vVal == pValue || (vVal != null && vVal.equals(pValue))) {
        return false;
      }
      --vPrev;
    }
    xAdd(vIdx, pKey, pValue);
    return true;
  }

  /**
   * Leaves exactly one entry for the key: it inserts when the key is absent, otherwise it writes
   * pValue into the first entry of the run and drops the rest. The key object already stored in
   * that entry is kept.
   */
  public void setCouple(K pKey, V pValue) {
    int vPos = xFindIndexInsert(pKey);
    if (vPos >= fCount || xCompare(fKeys[vPos], pKey) != 0) {
      xAdd(vPos, pKey, pValue);
    }
    else {
      int vFirst = vPos;
      while (vFirst > 0 && xCompare(fKeys[vFirst - 1], pKey) == 0) {
        vFirst--;
      }
      // After the post-increment, vFirst is the first slot the surviving tail moves into.
      fValues[vFirst++] = pValue;
      int vLast = vPos + 1;
      while (vLast < fCount && xCompare(fKeys[vLast], pKey) == 0) {
        vLast++;
      }
      // Example: keys [a,b,b,b,c], fCount 5: vFirst ends at 2 and vLast at 4, so c is copied to
      // index 2, indices 3 and 4 are nulled, and fCount drops by 2 to 3. A run of one entry leaves
      // vLast equal to vFirst, and nothing moves.
      if (vLast > vFirst) {
        int vLen = fCount - vLast;
        if (vLen > 0) {
          System.arraycopy(fKeys, vLast, fKeys, vFirst, vLen);
          System.arraycopy(fValues, vLast, fValues, vFirst, vLen);
        }
        for (int i = vFirst + vLen; i < fCount; i++) {
          fKeys[i] = null;
          fValues[i] = null;
        }
        fCount -= vLast - vFirst;
      }
    }
  }

  public boolean removeByIndex(int pIndex) {
    if (pIndex >= 0 && pIndex < fCount) {
      int vLen = fCount - pIndex - 1;
      if (vLen > 0) {
        System.arraycopy(fKeys, pIndex + 1, fKeys, pIndex, vLen);
        System.arraycopy(fValues, pIndex + 1, fValues, pIndex, vLen);
      }
      --fCount;
      fKeys[fCount] = null;
      fValues[fCount] = null;
      return true;
    }
    return false;
  }

  /**
   * Removes at the same index repeatedly, because each removal slides the next entry into that
   * slot. It stops once that entry has another key or the array ends, and returns 0 when the key
   * is absent.
   */
  public int removeByKey(K pKey) {
    int vIndex = getFirstIndexOfKey(pKey);
    int vNbRemove = 0;
    while (vIndex >= 0) {
      int vLen = fCount - vIndex - 1;
      if (vLen > 0) {
        System.arraycopy(fKeys, vIndex + 1, fKeys, vIndex, vLen);
        System.arraycopy(fValues, vIndex + 1, fValues, vIndex, vLen);
      }
      --fCount;
      fKeys[fCount] = null;
      fValues[fCount] = null;
      vNbRemove++;
      if (vIndex < fCount && xCompare(fKeys[vIndex], pKey) == 0) {
        continue;
      }
      break;
    }
    return vNbRemove;
  }

  /**
   * When a value matches, the index stays put because the next entry slides in; otherwise the
   * index advances.
   */
  public int removeByKeyAndValue(K pKey, V pValue) {
    int vIndex = getFirstIndexOfKey(pKey);
    int vNbRemove = 0;
    while (vIndex >= 0) {
      Object vObj = fValues[vIndex];
      if (vObj == pValue || (vObj != null && vObj.equals(pValue))) {
        int vLen = fCount - vIndex - 1;
        if (vLen > 0) {
          System.arraycopy(fKeys, vIndex + 1, fKeys, vIndex, vLen);
          System.arraycopy(fValues, vIndex + 1, fValues, vIndex, vLen);
        }
        --fCount;
        fKeys[fCount] = null;
        fValues[fCount] = null;
        vNbRemove++;
      }
      else {
        vIndex++;
      }
      if (vIndex < fCount && xCompare(fKeys[vIndex], pKey) == 0) {
        continue;
      }
      break;
    }
    return vNbRemove;
  }

  public int size() {
    return fCount;
  }

  /**
   * Returns the value of whichever equal entry the search hits first, not necessarily the first of
   * the run. Null means either an absent key or a stored null.
   */
  public V getOneValueByKey(K pKey) {
    int vMin = 0;
    int vMax = fCount - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      K vMidVal = fKeys[vMid];
      int vCmp = xCompare(vMidVal, pKey);
      if (vCmp < 0) {
        vMin = vMid + 1;
      }
      else if (vCmp > 0) {
        vMax = vMid - 1;
      }
      else {
        return fValues[vMid];
      }
    }
    return null;
  }

  public Object[] getValuesByKey(K pKey) {
    return getValuesByKey(pKey, Object.class);
  }

  /**
   * Object.class yields a plain Object[]. Any other class yields an array of that type, and
   * System.arraycopy throws ArrayStoreException if a value is not of that type.
   */
  @SuppressWarnings("unchecked")
  public <T> T[] getValuesByKey(K pKey, Class<T> pValueClass) {
    int vIndexFirst = 0;
    int vIndexLast = 0;
    int vMin = 0;
    int vMax = fCount - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      K vMidVal = fKeys[vMid];
      int vCmp = xCompare(vMidVal, pKey);
      if (vCmp < 0) {
        vMin = vMid + 1;
      }
      else if (vCmp > 0) {
        vMax = vMid - 1;
      }
      else {
        vIndexFirst = vMid;
        while (vIndexFirst > 0 && xCompare(fKeys[vIndexFirst - 1], pKey) == 0) {
          vIndexFirst--;
        }
        vIndexLast = vMid;
        vMax = fCount - 1;
        while (vIndexLast < vMax && xCompare(fKeys[vIndexLast + 1], pKey) == 0) {
          vIndexLast++;
        }
        vMax = vIndexLast - vIndexFirst + 1;
        Object vResult = pValueClass == Object.class ? new Object[vMax] : Array.newInstance(pValueClass, vMax);
        System.arraycopy(fValues, vIndexFirst, vResult, 0, vMax);
        return (T[]) vResult;
      }
    }
    return null;
  }

  /**
   * A run of one entry returns the bare value; only two or more entries return an array.
   */
  public Object getValueByKey(K pKey, Class<?> pValueClass) {
    int vIndexFirst = 0;
    int vIndexLast = 0;
    int vMin = 0;
    int vMax = fCount - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      K vMidVal = fKeys[vMid];
      int vCmp = xCompare(vMidVal, pKey);
      if (vCmp < 0) {
        vMin = vMid + 1;
      }
      else if (vCmp > 0) {
        vMax = vMid - 1;
      }
      else {
        vIndexFirst = vMid;
        while (vIndexFirst > 0 && xCompare(fKeys[vIndexFirst - 1], pKey) == 0) {
          vIndexFirst--;
        }
        vIndexLast = vMid;
        vMax = fCount - 1;
        while (vIndexLast < vMax && xCompare(fKeys[vIndexLast + 1], pKey) == 0) {
          vIndexLast++;
        }
        vMax = vIndexLast - vIndexFirst + 1;
        if (vMax > 1) {
          Object vResult = pValueClass == Object.class ? new Object[vMax] : Array.newInstance(pValueClass, vMax);
          System.arraycopy(fValues, vIndexFirst, vResult, 0, vMax);
          return vResult;
        }
        return fValues[vIndexFirst];
      }
    }
    return null;
  }

  public int getFirstIndexOfKey(K pKey) {
    int vMin = 0;
    int vMax = fCount - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      K vMidVal = fKeys[vMid];
      int vCmp = xCompare(vMidVal, pKey);
      if (vCmp < 0) {
        vMin = vMid + 1;
      }
      else if (vCmp > 0) {
        vMax = vMid - 1;
      }
      else {
        while (vMid > 0 && xCompare(fKeys[vMid - 1], pKey) == 0) {
          vMid--;
        }
        return vMid;
      }
    }
    return -1;
  }

  public V getValueByIndex(int pIndex) {
    if (pIndex >= 0 && pIndex < fCount) {
      return fValues[pIndex];
    }
    return null;
  }

  public K getKeyByIndex(int pIndex) {
    if (pIndex >= 0 && pIndex < fCount) {
      return fKeys[pIndex];
    }
    return null;
  }

  public V getValueByIndexIfKeyMatch(int pIndex, K pKey) {
    if (pIndex >= 0 && pIndex < fCount) {
      return xCompare(fKeys[pIndex], pKey) == 0 ? fValues[pIndex] : null;
    }
    return null;
  }

  /**
   * Shallow copy: new arrays sized fCount plus 10, but the key objects, value objects and
   * comparator are shared.
   */
  @SuppressWarnings("unchecked")
  @Override
  public CouplesObjectObject<K, V> clone() {
    try {
      CouplesObjectObject<K, V> vClone = (CouplesObjectObject<K, V>) super.clone();
      vClone.fKeys = (K[]) Arrays.copyOf(fKeys, fCount + 10, Object[].class);
      vClone.fValues = (V[]) Arrays.copyOf(fValues, fCount + 10, Object[].class);
      return vClone;
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * pIndex must lie in 0 to fCount. When the arrays are full, the doubled arrays are filled in one
   * pass: the head, the new pair, then the tail one slot right.
   */
  @SuppressWarnings("unchecked")
  protected void xAdd(int pIndex, K pKey, V pValue) {

    if (fCount == fKeys.length) {
      int vNewSize = fKeys.length * 2;
      K[] vNewKeys = (K[]) new Object[vNewSize];
      V[] vNewValues = (V[]) new Object[vNewSize];
      if (pIndex > 0) {
        System.arraycopy(fKeys, 0, vNewKeys, 0, pIndex);
        System.arraycopy(fValues, 0, vNewValues, 0, pIndex);
      }
      vNewKeys[pIndex] = pKey;
      vNewValues[pIndex] = pValue;
      int vLen = fCount - pIndex;
      if (vLen > 0) {
        System.arraycopy(fKeys, pIndex, vNewKeys, pIndex + 1, vLen);
        System.arraycopy(fValues, pIndex, vNewValues, pIndex + 1, vLen);
      }
      fKeys = vNewKeys;
      fValues = vNewValues;
    }
    else {
      int vLen = fCount - pIndex;
      if (vLen > 0) {
        System.arraycopy(fKeys, pIndex, fKeys, pIndex + 1, vLen);
        System.arraycopy(fValues, pIndex, fValues, pIndex + 1, vLen);
      }
      fKeys[pIndex] = pKey;
      fValues[pIndex] = pValue;
    }
    fCount++;
  }

  /**
   * Example: keys [a,c,e], pKey d: mid 1 (c<d) sets vMin to 2, then mid 2 (e>d) sets vMax to 1, so
   * 2, the first greater key's index, is returned.
   */
  protected int xFindIndexInsert(K pKey) {
    int vMin = 0;
    int vMax = fCount - 1;
    while (vMin <= vMax) {
      int vMid = (vMin + vMax) >> 1;
      K vMidVal = fKeys[vMid];
      int vCmp = xCompare(vMidVal, pKey);
      if (vCmp < 0) {
        vMin = vMid + 1;
      }
      else if (vCmp > 0) {
        vMax = vMid - 1;
      }
      else {
        return vMid;
      }
    }
    return vMin;
  }

  /**
   * Without a comparator, every key must implement Comparable.
   */
  @SuppressWarnings("unchecked")
  protected int xCompare(K pKey1, K pKey2) {
    if (fComparator != null) {
      return fComparator.compare(pKey1, pKey2);
    }
    else {
      return ((Comparable<K>) pKey1).compareTo(pKey2);
    }
  }

}
