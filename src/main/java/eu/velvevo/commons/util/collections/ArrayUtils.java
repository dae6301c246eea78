package eu.velvevo.commons.util.collections;

/**
 * Manipulation de tableaux.
 */
public class ArrayUtils {

  /**
   * Comme Array.prototype.splice en JavaScript, sans modifier pArray.
   * 
   * @return un nouveau tableau : pArray où pDeleteCount éléments à partir de pStart sont remplacés
   *         par pItems.
   */
  public static String[] splice(String[] pArray, int pStart, int pDeleteCount, String... pItems) {
    // Bounds are not checked: pStart and pStart + pDeleteCount must lie within pArray, or
    // arraycopy throws. For example, length 5, delete 2 and insert 1 give length 4.
    String[] vResult = new String[pArray.length - pDeleteCount + pItems.length];
    System.arraycopy(pArray, 0, vResult, 0, pStart);
    System.arraycopy(pItems, 0, vResult, pStart, pItems.length);
    System.arraycopy(pArray, pStart + pDeleteCount, vResult, pStart + pItems.length, pArray.length - pStart - pDeleteCount);
    return vResult;
  }

}
