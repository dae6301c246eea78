package com.velvevo.m.bdp.facet;

import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.src.ISrcNode;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine's facet base: a module of an item type that gives a view of an
 * item (an ISrcNode) for the parameters of a transform chain.
 */
public abstract class Facet implements IHModule {

  protected IObjectType.IObjectTypeInternal fType;

  protected String fCodeModule;

  public Facet(IObjectType.IObjectTypeInternal pType, String pCdModule, String pRegExpSgn) {
    fType = pType;
    fCodeModule = pCdModule;
  }

  @Override
  public String hGetCodeModule() {
    return fCodeModule;
  }

  public abstract ISrcNode getFacet(IWspSrc pSrcItem, String pIdSubItem, TfmParams pParams) throws Exception;

}
