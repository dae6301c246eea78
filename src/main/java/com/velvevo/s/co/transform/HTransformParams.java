package com.velvevo.s.co.transform;

import eu.velvevo.src.transform.TfmParams;

/**
 * Les paramètres d'une chaîne de transformations, lus d'une query string
 * ("transform=code&amp;param=valeur...", en UTF-8 par défaut).
 */
public class HTransformParams {

  protected final TfmParams fTfmParams;

  public HTransformParams(TfmParams pTfmParams) {
    fTfmParams = pTfmParams;
  }

  public static HTransformParams hNewParamsTransformByQueryString(String pQueryString, String pEncoding) {
    // A null encoding falls back to UTF-8, so callers without a request charset get the same
    // decoding as the query strings built by HParamsQueryString.
    return new HTransformParams(TfmParams.newTfmParamsByQueryString(pQueryString, pEncoding != null ? pEncoding : "UTF-8"));
  }

  public TfmParams getTfmParams() {
    return fTfmParams;
  }

}
