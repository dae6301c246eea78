/*
 * Holds one transformation's parameters in insertion order plus a link to the next transformation,
 * so a chain of links describes a chain of transformations. newTfmParamsByQueryString splits and
 * decodes the pairs and opens a new link whenever a second transform key appears.
 * getQueryStringFromThis re-encodes a single link.
 */
package eu.velvevo.src.transform;

import com.velvevo.s.fw.utils.HUrl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Paramètres d'une transformation, lus d'une query string : "transform=code&param=valeur...".
 * Chaque nouveau paramètre transform= commence la transformation suivante de la chaîne.
 */
public class TfmParams {

  public static final String PARAM_TRANSFORM = "transform";

  protected Map<String, String> fParams = new LinkedHashMap<>();

  /**
   * Null on the last link of the chain; getLastTransform follows these links until it finds that
   * null.
   */
  protected TfmParams fNextTransform;

  public static TfmParams newTfmParamsOfType(String pTransformCode) {
    TfmParams vParams = new TfmParams();
    vParams.putParam(PARAM_TRANSFORM, pTransformCode);
    return vParams;
  }

  public static TfmParams newTfmParamsByQueryString(String pQueryString, String pEncoding) {
    TfmParams vFirst = new TfmParams();
    TfmParams vCurrent = vFirst;
    for(String vPair : pQueryString.split("&")) {
      if(vPair.isEmpty())
        continue;
      int vEq = vPair.indexOf('=');
      // A pair without '=' becomes a key with an empty value, so "a" alone gives key a.
      String vKey = HUrl.decodeURI(vPair, 0, vEq < 0 ? vPair.length() : vEq, pEncoding);
      String vValue = vEq < 0 ? "" : HUrl.decodeURI(vPair, vEq + 1, vPair.length(), pEncoding);
      // With "transform=x&w=1&transform=y", the first link gets x and w=1 and the second link gets
      // y. A repeated transform therefore opens a new link instead of overwriting the code.
      if(vKey.equals(PARAM_TRANSFORM) && vCurrent.fParams.containsKey(PARAM_TRANSFORM)) {
        vCurrent.fNextTransform = new TfmParams();
        vCurrent = vCurrent.fNextTransform;
      }
      vCurrent.putParam(vKey, vValue);
    }
    return vFirst;
  }

  public String getTransformCode() {
    return getParamValue(PARAM_TRANSFORM);
  }

  public String getParamValue(String pKey) {
    return fParams.get(pKey);
  }

  public void putParam(String pKey, String pValue) {
    // A key other than transform that appears twice in one link keeps its first position but takes
    // the later value.
    fParams.put(pKey, pValue);
  }

  public TfmParams getNextTransform() {
    return fNextTransform;
  }

  public TfmParams getLastTransform() {
    TfmParams vLast = this;
    while(vLast.fNextTransform != null)
      vLast = vLast.fNextTransform;
    return vLast;
  }

  /**
   * @return la query string de cette transformation seule (sans les suivantes).
   */
  public String getQueryStringFromThis() {
    StringBuilder vQs = new StringBuilder();
    for(Map.Entry<String, String> vEntry : fParams.entrySet()) {
      if(vQs.length() > 0)
        vQs.append('&');
      // Keys and values are always encoded as UTF-8, whatever encoding the parsed string used.
      vQs.append(HUrl.hEncodeParam(vEntry.getKey(), "UTF-8")).append('=').append(HUrl.hEncodeParam(vEntry.getValue(), "UTF-8"));
    }
    return vQs.toString();
  }

  @Override
  public String toString() {
    return getQueryStringFromThis();
  }

}
