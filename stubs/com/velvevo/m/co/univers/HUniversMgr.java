package com.velvevo.m.co.univers;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the model engine: the universes loaded by name, each from its config (read by
 * UniverseLoader, then started), until unloaded (stopped).
 */
public class HUniversMgr {

  protected static final Map<String, WUniversHandle> sUniverses = new HashMap<>();

  /**
   * @return the universe of this name, loaded from pConfig if it is not loaded yet.
   */
  public static synchronized WUniversHandle hGetUniversHandle(String pName, ISrcNode pConfig) throws Exception {
    WUniversHandle vHandle = sUniverses.get(pName);
    if(vHandle == null) {
      Universe vUniverse = UniverseLoader.loadUniverse(pConfig, null);
      vUniverse.startUniverse();
      vHandle = new WUniversHandle(vUniverse);
      sUniverses.put(pName, vHandle);
    }
    return vHandle;
  }

  public static synchronized void hUnloadUnivers(String pName) {
    WUniversHandle vHandle = sUniverses.remove(pName);
    if(vHandle != null)
      vHandle.getUniverse().stopUniverse();
  }

}
