package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.impl.ResMgr;

import java.io.InputStream;

/**
 * Stand-in for the workspace engine: a repository of workspaces.
 */
public interface IRepository {

  /**
   * @param pLoad true to load the workspace (and its item types) if it is not loaded yet.
   * @return the workspace, or null if unknown (or not loaded while pLoad is false).
   */
  IHWorkspace getWsp(String pWspCode, boolean pLoad) throws Exception;

  IWspProvider getWspProvider();

  IPackMgr getPackMgr();

  /**
   * @return the resources of the workspace types (its updatable ones, then those of its packs).
   */
  ResMgr getResMgr();

  WspType parseWspType(InputStream pWspMeta) throws Exception;

  IUniverse getUniverse();

  /**
   * @return true if the repository serves remote users (the local paths are then not shown).
   */
  boolean isServerMode();

}
