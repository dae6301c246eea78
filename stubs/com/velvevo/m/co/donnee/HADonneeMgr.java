package com.velvevo.m.co.donnee;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.dialog.IDialog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the model engine: the types of data that agents can compute, by name (an
 * IWDonnee class each).
 */
public class HADonneeMgr {

  protected static final Map<String, Class<?>> sTypes = new ConcurrentHashMap<>();

  public static void hAddTypeDonnee(String pType, Class<?> pClass) {
    sTypes.put(pType, pClass);
  }

  /**
   * @return the data of this type computed by pAgent in pDialog.
   */
  public static IWDonnee hNewDonnee(String pType, IAgent pAgent, IDialog pDialog, Object pParam) throws Exception {
    Class<?> vClass = sTypes.get(pType);
    if(vClass == null)
      throw LogMgr.newException("Data type '%s' unknown.", pType);
    IWDonnee vData = (IWDonnee) vClass.getDeclaredConstructor().newInstance();
    vData.hInit(pAgent, pDialog, pParam);
    return vData;
  }

}
