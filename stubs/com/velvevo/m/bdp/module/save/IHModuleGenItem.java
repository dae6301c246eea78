package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;

/**
 * Stand-in for the workspace engine: a module that reads a resource of an item being saved (to
 * check it, to extract its data...).
 */
public interface IHModuleGenItem extends IHModule {

  void hGenItem(IItem pItem, String pUriRes, HStreamHandler pStream) throws Exception;

}
