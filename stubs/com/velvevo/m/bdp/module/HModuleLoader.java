package com.velvevo.m.bdp.module;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine: base of the module loaders.
 */
public abstract class HModuleLoader extends FragmentSaxHandlerBase implements IHModuleLoader {

  protected IObjectType.IObjectTypeInternal fType;

  @Override
  public void setItemType(IObjectType.IObjectTypeInternal pType) {
    fType = pType;
  }

}
