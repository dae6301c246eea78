package com.velvevo.m.bdp.item.odb;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

/**
 * Stand-in for the workspace engine: a workspace stored in the database, whose sources are those of
 * its definition ({@link OdbWspDefinition}). No item types are loaded for it.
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

}
