package com.velvevo.m.bdp.item.odb;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import com.velvevo.m.bdp.item.IHContentAccess;
import com.velvevo.m.bdp.item.IHTransaction;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Stand-in for the workspace engine: a workspace stored in the database, whose sources are those of
 * its definition ({@link OdbWspDefinition}). No item types are loaded for it: it has no items,
 * services or item transactions.
 */
public class HWorkspaceOdb implements IHWorkspace {

  protected final IRepository fRepository;
  protected final OdbWspDefinition fDef;

  public HWorkspaceOdb(IRepository pRepository, OdbWspDefinition pDef) {
    fRepository = pRepository;
    fDef = pDef;
  }

  @Override
  public String hGetCodeWorkspace() {
    return fDef.getWspCode();
  }

  @Override
  public IRepository hGetRepository() {
    return fRepository;
  }

  @Override
  public OdbWspDefinition getWspDefinition() {
    return fDef;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return SrcFeatureIds.findNodeByRefUri(fDef.getSrcRootContent(), pUri);
  }

  /**
   * The permissions of the universe, whatever the node.
   */
  @Override
  public void checkPermission(IPermission pPermission, ISrcNode pNode) {
    fRepository.getUniverse().checkPermission(pPermission);
  }


  @Override
  public Object getService(String pCode) {
    return null;
  }

  @Override
  public IItemDef hGetItemDef(String pUri) {
    return null;
  }

  @Override
  public IItem createItem(IItemType pItemType, String pSrcUri, String pSrcId) {
    throw noItems();
  }

  @Override
  public IHContentAccess hGetContentAccess() {
    throw noItems();
  }

  @Override
  public IHTransaction hTransactionOpen() {
    throw noItems();
  }

  @Override
  public void hTransactionCommit(IHTransaction pTrans) {
    throw noItems();
  }

  @Override
  public void hTransactionRollback(IHTransaction pTrans) {
    throw noItems();
  }

  @Override
  public void hSaveItem(IItem pItem, IHTransaction pTrans, int pClientId) {
    throw noItems();
  }

  protected ScException noItems() {
    return new ScException("Workspace '" + fDef.getWspCode() + "' stored in the database has no items.");
  }

}
