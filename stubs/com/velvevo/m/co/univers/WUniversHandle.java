package com.velvevo.m.co.univers;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.universe.Universe;

/**
 * Stand-in for the model engine: the handle of a started universe of {@link HUniversMgr}.
 */
public class WUniversHandle implements IWUnivers {

  protected final Universe fUniverse;

  public WUniversHandle(Universe pUniverse) {
    fUniverse = pUniverse;
  }

  public IWUnivers hGet() {
    return this;
  }

  public Universe getUniverse() {
    return fUniverse;
  }

  @Override
  public IService getService(String pSvcCode) {
    return fUniverse.getService(pSvcCode);
  }

}
