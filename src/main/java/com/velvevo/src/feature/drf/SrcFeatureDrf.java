package com.velvevo.src.feature.drf;

/**
 * Champs des sources d'un atelier brouillon (draft) : l'état de la source dans le brouillon.
 */
public class SrcFeatureDrf {

  /**
   * Data key of the draft state.
   */
  public static final String DATAKEY_DRF_STATE = "drfState";

  public static final String DATAKEY_DRF_STATE_FORCED = "drfStateForced";

}
