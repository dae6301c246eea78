package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;

/**
 * Stand-in for the workspace engine: a workspace of a repository, its sources and its permissions.
 */
public interface IHWorkspace {

  String hGetCodeWorkspace();

  IRepository hGetRepository();

  IWspDefinition getWspDefinition();

  /**
   * @param pUri "" for the root, else "/a/b.xml".
   * @return the node, which may not exist.
   */
  ISrcNode findNodeByUri(String pUri);

  /**
   * @param pNode the node the permission applies to, or null for the whole workspace.
   * @throws ScSecurityError if the current user lacks it.
   */
  void checkPermission(IPermission pPermission, ISrcNode pNode);

  /**
   * @return the workspace service of this code (e.g. "skinSet"), or null.
   */
  Object getService(String pCode);

  /**
   * @return the item of this uri (it may not exist), with its type (null if none applies).
   */
  IItemDef hGetItemDef(String pUri);

  IItem createItem(IItemType pItemType, String pSrcUri, String pSrcId);

  IHContentAccess hGetContentAccess();

  IHTransaction hTransactionOpen() throws Exception;

  void hTransactionCommit(IHTransaction pTrans) throws Exception;

  void hTransactionRollback(IHTransaction pTrans) throws Exception;

  /**
   * Registers the item saved in the transaction.
   */
  void hSaveItem(IItem pItem, IHTransaction pTrans, int pClientId) throws Exception;

}
