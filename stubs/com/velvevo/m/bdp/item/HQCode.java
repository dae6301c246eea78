package com.velvevo.m.bdp.item;

/**
 * Stand-in for the workspace engine: item codes and uris ("/<space>/<code>").
 */
public class HQCode {

  /**
   * @param pSpace the uri of the space ("" or null for the root), with or without leading '/'.
   */
  public static String hGetUri(String pSpace, String pCode) {
    String vSpace = pSpace == null || pSpace.isEmpty() || pSpace.equals("/") ? "" : pSpace.startsWith("/") ? pSpace : "/" + pSpace;
    return vSpace + "/" + pCode;
  }

  /**
   * @return the code of the item of this uri (its last name).
   */
  public static String hGetCodeFromUri(String pUri) {
    return pUri.substring(pUri.lastIndexOf('/') + 1);
  }

}
