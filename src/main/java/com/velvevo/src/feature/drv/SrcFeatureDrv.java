package com.velvevo.src.feature.drv;

/**
 * Champs des sources d'un atelier dérivé : l'état de la source dans la dérivation et l'axe dont
 * vient son contenu par défaut.
 */
public class SrcFeatureDrv {

  /**
   * Data key of the derivation state.
   */
  public static final String DATAKEY_DRV_STATE = "drvState";

  public static final String DATAKEY_DRV_STATE_FORCED = "drvStateForced";

  /**
   * Data key of the axis supplying the default content.
   */
  public static final String DATAKEY_DRV_AXISDEFAULTCONTENT = "drvAxisDefaultContent";

}
