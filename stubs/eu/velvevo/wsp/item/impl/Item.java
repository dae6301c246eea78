/*
 * Holds a workspace item's identity, fixed at construction, and a source node set later, and keeps
 * each content error or warning as an ItemProblem in the order added.
 */
package eu.velvevo.wsp.item.impl;

import com.velvevo.m.bdp.item.IHWorkspace;

import eu.velvevo.wsp.item.IItem;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.objecttype.IItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the workspace engine: an item of a workspace and the problems of its content.
 */
public class Item implements IItem {

  protected final IHWorkspace fWorkspace;
  protected final IItemType fItemType;
  protected final String fSrcUri;
  protected final String fSrcId;
  protected IWspSrc fSrcNode;
  protected final List<ItemProblem> fProblems = new ArrayList<>();

  public Item(IHWorkspace pWorkspace, IItemType pItemType, String pSrcUri, String pSrcId) {
    fWorkspace = pWorkspace;
    fItemType = pItemType;
    fSrcUri = pSrcUri;
    fSrcId = pSrcId;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  @Override
  public String getSrcUri() {
    return fSrcUri;
  }

  @Override
  public String getSrcId() {
    return fSrcId;
  }

  @Override
  public IItemType getItemType() {
    return fItemType;
  }

  @Override
  public IWspSrc getSrcNode() {
    return fSrcNode;
  }

  public void setSrcNode(IWspSrc pSrcNode) {
    fSrcNode = pSrcNode;
  }

  @Override
  public void addContentError(String pCode, String pMsg, String pDetails) {
    fProblems.add(new ItemProblem(ItemProblem.TYPE_ERROR, pCode, pMsg, pDetails));
  }

  @Override
  public void addContentWarning(String pCode, String pMsg, String pDetails) {
    fProblems.add(new ItemProblem(ItemProblem.TYPE_WARNING, pCode, pMsg, pDetails));
  }

  public List<ItemProblem> getProblems() {
    return fProblems;
  }

}
