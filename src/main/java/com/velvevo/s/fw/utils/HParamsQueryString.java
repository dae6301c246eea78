/*
 * Collects UTF-8 encoded key=value pairs joined by '&' in call order; hAddParam returns this, so
 * calls can be chained.
 */
package com.velvevo.s.fw.utils;

/**
 * Construit une query string "clé=valeur&..." (valeurs codées en UTF-8).
 */
public class HParamsQueryString {

  protected StringBuilder fQs = new StringBuilder();

  public HParamsQueryString hAddParam(String pKey, String pValue) {
    // The first pair gets no leading '&'.
    if(fQs.length() > 0)
      fQs.append('&');
    fQs.append(HUrl.hEncodeParam(pKey, "UTF-8")).append('=').append(HUrl.hEncodeParam(pValue, "UTF-8"));
    return this;
  }

  @Override
  public String toString() {
    return fQs.toString();
  }

}
