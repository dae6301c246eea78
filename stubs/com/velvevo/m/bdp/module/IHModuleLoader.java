package com.velvevo.m.bdp.module;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.wsp.objecttype.IObjectType;

/**
 * Stand-in for the workspace engine: the loader of a module, named by the type attribute of a
 * module element of a type definition.
 */
public interface IHModuleLoader extends IObjectLoader<IHModule> {

  void setItemType(IObjectType.IObjectTypeInternal pType);

}
