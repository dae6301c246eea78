package com.velvevo.m.ge.generator;

import com.velvevo.src.ISrcNode;

import java.util.Map;

/**
 * Stand-in for the generation engine: a generator, pooled by its module and reset between uses.
 */
public interface IGenerator {

  /**
   * @param pPubRoot the files published with each generation.
   */
  void setPubRoot(ISrcNode pPubRoot);

  /**
   * @param pSkins the skins of the generator, by code.
   */
  void setMapSkins(Map<String, ISkin> pSkins);

  Object getProperty(String pKey);

  void setProperty(String pKey, Object pValue);

  void reset() throws Exception;

}
