package com.velvevo.m.bdp.item;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;

import java.io.InputStream;

/**
 * Stand-in for the workspace engine: the writing of the contents of the items, in a transaction.
 */
public interface IHContentAccess {

  /**
   * Makes the item a folder of resources if it is not one: its content becomes its resource
   * "/<pCodeItem>".
   */
  void hTransformItem2MultiRes(IItemDef pItem, IHTransaction pTrans, String pCodeItem) throws Exception;

  /**
   * Writes the resource pUriRes ("/name") of the item, or removes it if pContent is null.
   */
  void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTrans) throws Exception;

}
