package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspfs.FsWspDefinition;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the workspace engine: a file-system workspace and its item types. The item types
 * are the XML files of the folder of its workspace type in the pack manager; "/name.xml" is the
 * uri of the type of file name.xml.
 */
public class HWorkspaceFs implements IHWorkspace {

  protected final IRepository fRepository;
  protected final FsWspDefinition fDef;
  protected final Map<String, ItemType> fItemTypes = new ConcurrentHashMap<>();

  public HWorkspaceFs(IRepository pRepository, FsWspDefinition pDef) {
    fRepository = pRepository;
    fDef = pDef;
  }

  /**
   * Loads every item type of the workspace type; a type that fails is published and left out.
   */
  public void loadItemTypes() {
    File vFolder = fRepository.getPackMgr() != null ? fRepository.getPackMgr().getResFolder(fDef.getWspType()) : null;
    if(vFolder == null) {
      LogMgr.publishTrace("Workspace type '%s' of workspace '%s' not found.", fDef.getWspType(), fDef.getWspCode());
      return;
    }
    File[] vFiles = vFolder.listFiles((pDir, pName) -> pName.endsWith(".xml"));
    for(File vFile : vFiles != null ? vFiles : new File[0]) {
      try {
        getOrLoadItemType("/" + vFile.getName());
      } catch(Exception e) {
        LogMgr.publishException(e, "Item type '%s' of workspace '%s' not loaded.", vFile.getName(), fDef.getWspCode());
      }
    }
  }

  public ItemType getOrLoadItemType(String pUri) throws Exception {
    ItemType vType = fItemTypes.get(pUri);
    if(vType == null) {
      File vFile = new File(fRepository.getPackMgr().getResFolder(fDef.getWspType()), pUri.replaceFirst("^/", ""));
      if(!vFile.isFile())
        throw LogMgr.newException("Item type '%s' not found.", pUri);
      vType = new ItemType(this, pUri, vFile);
      vType.xLoadTypeParse(vType);
      fItemTypes.put(pUri, vType);
    }
    return vType;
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
  public IWspDefinition getWspDefinition() {
    return fDef;
  }

  @Override
  public ISrcNode findNodeByUri(String pUri) {
    return fDef.findNodeByUri(pUri);
  }

  /**
   * The permissions of the universe, whatever the node.
   */
  @Override
  public void checkPermission(IPermission pPermission, ISrcNode pNode) {
    fRepository.getUniverse().checkPermission(pPermission);
  }

}
