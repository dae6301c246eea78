package com.velvevo.src.feature.lifecycle;

/**
 * Champs du cycle de vie des sources.
 */
public class SrcFeatureLifeCycle {

  /**
   * Data key of the lifecycle state.
   */
  public static final String DATAKEY_LCSTATE = "lcState";

  public static final String DATAKEY_LCDT = "lcDt";

  public static final String DATAKEY_LCBY = "lcBy";

}
