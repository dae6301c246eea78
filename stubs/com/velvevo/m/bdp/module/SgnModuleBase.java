package com.velvevo.m.bdp.module;

import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine: base of the modules of a type, by their code and the
 * regular expression of the signatures they apply to.
 */
public abstract class SgnModuleBase implements IHModule {

  protected final IObjectType.IObjectTypeInternal fType;
  protected final String fCodeModule;
  protected final String fRegExpSgn;

  public SgnModuleBase(IObjectType.IObjectTypeInternal pType, String pCodeModule, String pRegExpSgn) {
    fType = pType;
    fCodeModule = pCodeModule;
    fRegExpSgn = pRegExpSgn;
  }

  @Override
  public String hGetCodeModule() {
    return fCodeModule;
  }

  public IObjectType.IObjectTypeInternal getType() {
    return fType;
  }

}
