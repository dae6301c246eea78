package com.velvevo.m.bdp.module.save;

import com.velvevo.m.bdp.item.IHTransaction;
import com.velvevo.m.bdp.module.IHModule;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IItemDef;
import eu.velvevo.wsp.item.impl.ItemProblem;
import eu.velvevo.wsp.objecttype.IItemType;
import eu.velvevo.wsp.objecttype.IObjectType;

import java.util.List;

/**
 * Stand-in for the workspace engine: base of the save modules. A save runs the gen items of the
 * module (fGenItemList), each calling its module (found by code when the modules are linked) on a
 * resource of the item.
 */
public abstract class HModuleSave implements IHModule {

  public static class GenItem {
    public String fCdModule;
    public IHModuleGenItem fModule;
  }

  protected final IObjectType.IObjectTypeInternal fType;
  protected final String fCodeModule;
  protected List<GenItem> fGenItemList;

  public HModuleSave(IObjectType.IObjectTypeInternal pType, String pCodeModule) {
    fType = pType;
    fCodeModule = pCodeModule;
  }

  @Override
  public String hGetCodeModule() {
    return fCodeModule;
  }

  public IItemType getItemType() {
    return (IItemType) fType;
  }

  /**
   * Saves the item pPreviousItemDef with the new content of its resource pUriRes (null: its main
   * content).
   */
  public abstract IItem hSaveItem(IItemDef pPreviousItemDef, String pUriRes, HStreamHandler pStreamHandler, int pClientId, IHTransaction pTrans) throws Exception;

  /**
   * @return true if the content of pUriRes is unknown to the item's modules.
   */
  public boolean isUnknownStream(IItemDef pItem, String pUriRes) {
    return false;
  }

  /**
   * Binds the item to its nodes.
   */
  public void saveLinks(IItem pItem, boolean pForceReset) throws Exception {
  }

  protected abstract void xFillItem(IItem pItem, IItemDef pPreviousItemDef, String pUriRes, boolean pIsRemoveRes, HStreamHandler pStreamHandler) throws Exception;

  protected void xFillItemPost(IItem pItem) throws Exception {
  }

  protected void xCallGenItemModule(IItem pItem, IHModuleGenItem pModule, String pUriRes, HStreamHandler pStream) throws Exception {
    pModule.hGenItem(pItem, pUriRes, pStream);
  }

  /**
   * Each gen item gets the module of its code; an unknown code is a problem of the type.
   */
  @Override
  public void wLinkModules() {
    if(fGenItemList == null)
      return;
    for(GenItem vGenItem : fGenItemList) {
      if(vGenItem.fCdModule == null)
        continue;
      IHModule vModule = fType.getModule(vGenItem.fCdModule);
      if(vModule instanceof IHModuleGenItem)
        vGenItem.fModule = (IHModuleGenItem) vModule;
      else
        fType.addCompilProblem(new ItemProblem(ItemProblem.TYPE_ERROR, "system.save.genitem", "Module '" + vGenItem.fCdModule + "' of module '" + fCodeModule + "' not found.", null));
    }
  }

}
