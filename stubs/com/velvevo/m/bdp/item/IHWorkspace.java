package com.velvevo.m.bdp.item;

import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurityError;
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

}
