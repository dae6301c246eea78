package com.velvevo.s.fw.utils;

/**
 * Conversions de nombres en chaînes.
 */
public class HCharSeqUtil {

  /**
   * Holds the strings for 0 to 255, built once when the class loads and shared by all callers.
   */
  protected static final String[] sSmallInts = new String[256];

  static {
    for(int i = 0; i < sSmallInts.length; i++)
      sSmallInts[i] = Integer.toString(i);
  }

  /** Les petits entiers positifs sont pris d'un cache. */
  public static String hGetIntToString(int pValue) {
    // Values outside 0..255 always get a new string: for example, 300 or -1 are not cached.
    return pValue >= 0 && pValue < sSmallInts.length ? sSmallInts[pValue] : Integer.toString(pValue);
  }

}
