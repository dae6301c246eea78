package com.velvevo.m.bdp.module;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine's module loader: reads a module element of an item type.
 */
public interface IHModuleLoader extends IObjectLoader<IHModule> {

  void setItemType(IObjectType.IObjectTypeInternal pType);

}
