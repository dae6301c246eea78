package eu.velvevo.commons.util.lang;

/**
 * Un int modifiable, à passer en paramètre (curseur...).
 */
public class MutableInt {

  /**
   * Public field, read and written directly, with no synchronization.
   */
  public int fValue;

  /**
   * Starts at 0.
   */
  public MutableInt() {
  }

  public MutableInt(int pValue) {
    fValue = pValue;
  }

}
