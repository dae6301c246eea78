package com.velvevo.m.co.univers;

import eu.velvevo.core.service.IService;

/**
 * Stand-in for the model engine: a universe loaded by {@link HUniversMgr}.
 */
public interface IWUnivers {

  IService getService(String pSvcCode);

}
