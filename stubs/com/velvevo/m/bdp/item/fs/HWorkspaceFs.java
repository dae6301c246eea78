package com.velvevo.m.bdp.item.fs;

import com.velvevo.m.bdp.item.IHContentAccess;
import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.module.IHModule;
import com.velvevo.m.bdp.module.save.HModuleSave;
import com.velvevo.m.bdp.module.save.HStreamHandler;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.item.impl.Item;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.ItemType;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.wspsvc.skinset.WspSvcSkinSet;
import eu.velvevo.wspfs.FsWspDefinition;
import eu.velvevo.wspfs.FsWspSrcNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stand-in for the workspace engine: a file-system workspace and its item types. The item types
 * are the XML files of the folder of its workspace type in the pack manager; "/name.xml" is the
 * uri of the type of file name.xml. The items of a type are the sources named with its signature
 * as extension; writing one saves it through the save module of its type, in a transaction that
 * keeps a copy of the item to put it back on rollback. Its one workspace service is "skinSet" (the
 * skins of each generator are the folders of "/skins/<generator code>").
 */
public class HWorkspaceFs implements IHWorkspace, IHContentAccess {

  protected final IRepository fRepository;
  protected final FsWspDefinition fDef;
  protected final Map<String, ItemType> fItemTypes = new ConcurrentHashMap<>();
  protected final Map<String, Object> fServices = new ConcurrentHashMap<>();

  public HWorkspaceFs(IRepository pRepository, FsWspDefinition pDef) {
    fRepository = pRepository;
    fDef = pDef;
    pDef.setWorkspace(this);
    fServices.put("skinSet", new WspSvcSkinSet(this, "/skins"));
  }

  /**
   * Loads every item type of the workspace type; a type that fails is published and left out.
   */
  public void loadItemTypes() {
    File vFolder = fRepository.getResMgr().getResFolder(fDef.getWspType());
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
      File vFile = new File(fRepository.getResMgr().getResFolder(fDef.getWspType()), pUri.replaceFirst("^/", ""));
      if(!vFile.isFile())
        throw LogMgr.newException("Item type '%s' not found.", pUri);
      vType = new ItemType(this, pUri, vFile);
      vType.xLoadTypeParse(vType);
      for(IHModule vModule : vType.getModules())
        vModule.wLinkModules();
      fItemTypes.put(pUri, vType);
    }
    return vType;
  }

  @Override
  public String hGetCodeWorkspace() {
    return fDef.getWspCode();
  }

  /**
   * @return the folder of the sources.
   */
  public ISrcNode hGetFolderSource() {
    return findNodeByUri("");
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
    return pUri != null ? fDef.findNodeByUri(pUri) : null;
  }

  /**
   * The permissions of the universe, whatever the node.
   */
  @Override
  public void checkPermission(IPermission pPermission, ISrcNode pNode) {
    fRepository.getUniverse().checkPermission(pPermission);
  }

  public Iterable<ItemType> getItemTypes() {
    return fItemTypes.values();
  }

  /**
   * @return the type whose signature is the extension of the last name of pUri, or null.
   */
  public ItemType getItemTypeForUri(String pUri) {
    String vName = pUri.substring(pUri.lastIndexOf('/') + 1);
    String vExt = vName.lastIndexOf('.') > 0 ? vName.substring(vName.lastIndexOf('.') + 1) : null;
    for(ItemType vType : fItemTypes.values())
      if(vExt != null && vExt.equals(vType.getItemTypeSgn()))
        return vType;
    return null;
  }

  @Override
  public Object getService(String pCode) {
    return fServices.get(pCode);
  }

  @Override
  public IItemDef hGetItemDef(String pUri) {
    Item vItem = new Item(this, getItemTypeForUri(pUri), pUri, null);
    vItem.setSrcNode((IWspSrc) findNodeByUri(pUri));
    return vItem;
  }

  @Override
  public IItem createItem(IItemType pItemType, String pSrcUri, String pSrcId) {
    return new Item(this, pItemType, pSrcUri, pSrcId);
  }

  @Override
  public IHContentAccess hGetContentAccess() {
    return this;
  }

  /**
   * @return a stream that saves the item of pNode (the item itself or one of its resources) when
   *         closed, or null if the item has no type with a save module.
   */
  public OutputStream newSaveStream(ISrcNode pNode) {
    String vUri = pNode.getSrcUri();
    int vEnd = 0;
    do {
      vEnd = vUri.indexOf('/', vEnd + 1);
    } while(vEnd > 0 && WspSrcUtil.getWspNodeType(vUri.substring(0, vEnd)) != IWspSrc.WspNodeType.item);
    String vItemUri = vEnd > 0 ? vUri.substring(0, vEnd) : vUri;
    ItemType vType = getItemTypeForUri(vItemUri);
    if(vType == null || !(vType.getModuleSave() instanceof HModuleSave))
      return null;
    HModuleSave vSave = (HModuleSave) vType.getModuleSave();
    String vUriRes = vEnd > 0 ? vUri.substring(vEnd) : null;
    return new ByteArrayOutputStream() {
      boolean fClosed;

      @Override
      public void close() throws IOException {
        if(fClosed)
          return;
        fClosed = true;
        try {
          vSave.hSaveItem(hGetItemDef(vItemUri), vUriRes, new HStreamHandler(new ByteArrayInputStream(buf, 0, count)), 0, null);
        } catch(RuntimeException | IOException e) {
          throw e;
        } catch(Exception e) {
          throw LogMgr.wrapMessage(e, "Item '%s' not saved.", vItemUri);
        }
      }
    };
  }

  // Content access and transactions: a transaction keeps a copy of each item it changes.

  protected static class FsTransaction implements IHTransaction {
    protected final Map<Path, Path> fKept = new LinkedHashMap<>();

    protected void keep(Path pItem) throws IOException {
      if(fKept.containsKey(pItem))
        return;
      Path vCopy = null;
      if(Files.exists(pItem)) {
        vCopy = Files.createTempDirectory("wspTrans").resolve("item");
        if(Files.isDirectory(pItem))
          PathUtils.copyPath(pItem, vCopy);
        else
          Files.copy(pItem, vCopy);
      }
      fKept.put(pItem, vCopy);
    }
  }

  @Override
  public void hTransformItem2MultiRes(IItemDef pItem, IHTransaction pTrans, String pCodeItem) throws Exception {
    Path vPath = ((FsWspSrcNode) pItem.getSrcNode()).getPath();
    ((FsTransaction) pTrans).keep(vPath);
    if(Files.isRegularFile(vPath)) {
      Path vTmp = vPath.resolveSibling(vPath.getFileName() + ".~multires");
      Files.move(vPath, vTmp);
      Files.createDirectories(vPath);
      Files.move(vTmp, vPath.resolve(pCodeItem));
    } else {
      Files.createDirectories(vPath);
    }
  }

  @Override
  public void hWrite(IItem pItem, String pUriRes, InputStream pContent, IHTransaction pTrans) throws Exception {
    ((FsTransaction) pTrans).keep(((FsWspSrcNode) pItem.getSrcNode()).getPath());
    FsWspSrcNode vRes = (FsWspSrcNode) SrcFeaturePaths.findNodeByPath(pItem.getSrcNode(), pUriRes, false);
    if(pContent == null) {
      if(Files.exists(vRes.getPath()))
        PathUtils.deletePath(vRes.getPath());
      return;
    }
    Files.createDirectories(vRes.getPath().getParent());
    try(InputStream vIn = pContent; OutputStream vOut = vRes.newRawOutputStream(false)) {
      vIn.transferTo(vOut);
    }
  }

  @Override
  public IHTransaction hTransactionOpen() {
    return new FsTransaction();
  }

  @Override
  public void hTransactionCommit(IHTransaction pTrans) throws Exception {
    for(Path vCopy : ((FsTransaction) pTrans).fKept.values())
      if(vCopy != null)
        PathUtils.deletePath(vCopy.getParent());
  }

  @Override
  public void hTransactionRollback(IHTransaction pTrans) throws Exception {
    for(Map.Entry<Path, Path> vKept : ((FsTransaction) pTrans).fKept.entrySet()) {
      if(Files.exists(vKept.getKey()))
        PathUtils.deletePath(vKept.getKey());
      if(vKept.getValue() != null) {
        Files.move(vKept.getValue(), vKept.getKey());
        PathUtils.deletePath(vKept.getValue().getParent());
      }
    }
  }

  /**
   * An item with errors is not saved; its warnings are published.
   */
  @Override
  public void hSaveItem(IItem pItem, IHTransaction pTrans, int pClientId) throws Exception {
    String vErrors = ((Item) pItem).getProblems().stream().filter(pPb -> pPb.getType().equals(ItemProblem.TYPE_ERROR)).map(Object::toString).collect(Collectors.joining(" ; "));
    if(!vErrors.isEmpty())
      throw LogMgr.newException("Item '%s' not saved : %s", pItem.getSrcUri(), vErrors);
    for(ItemProblem vPb : ((Item) pItem).getProblems())
      LogMgr.publishTrace("Item '%s' : %s", ILogMsg.LogType.Warning, pItem.getSrcUri(), vPb);
  }

}
