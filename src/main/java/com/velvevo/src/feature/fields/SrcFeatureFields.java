package com.velvevo.src.feature.fields;

/**
 * Champs communs des sources.
 */
public class SrcFeatureFields {

  /** Le compte du dernier user qui a modifié la source. */
  public static final String DATAKEY_MODIFICATIONUSER = "modifUser";

}
