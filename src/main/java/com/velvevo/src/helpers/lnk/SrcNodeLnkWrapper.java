/*
 * Abstract base for nodes that present another node. Content, status, size, dates, listing,
 * creation, streams and removal are forwarded to the wrapped fNode. Navigation differs: findChild
 * asks fNode for the child, lets the subclass wrap it through wrapChild, then chains that wrapper
 * to this one as its parent. The URI starts as the wrapped node's own URI, but setNodeLnkParent
 * clears it, so a child reached through findChild rebuilds its URI from this wrapper's URI plus
 * its name.
 */
package com.velvevo.src.helpers.lnk;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Base des noeuds qui présentent un autre noeud : contenu, aspects et URI sont les siens ; ses
 * enfants sont présentés de même (wrapChild).
 */
public abstract class SrcNodeLnkWrapper extends SrcNodeLnkBase {

  protected final ISrcNode fNode;

  protected SrcNodeLnkWrapper(ISrcNode pNode) {
    fNode = pNode;
    // Copied so that a wrapper built without a parent reports the wrapped node's URI; left null,
    // SrcNodeLnkBase.getSrcUri would give "" for a parentless node.
    fUri = pNode.getSrcUri();
  }

  /**
   * @return la présentation de pChild, un enfant du noeud présenté.
   */
  protected abstract SrcNodeLnkWrapper wrapChild(ISrcNode pChild);

  public ISrcNode getWrappedNode() {
    return fNode;
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    // setNodeLnkParent must run after wrapChild: it drops the URI the child's constructor copied
    // and makes it derive from this wrapper. For example, wrapper URI "/a" and child "b" give
    // "/a/b".
    return wrapChild(fNode.findNodeChild(pChildName)).setNodeLnkParent(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // ISrcNode and ISrcContent requests return the wrapper rather than fNode, so callers keep
    // navigating through wrappers; every other aspect comes from the wrapped node.
    if(pDefinition == ISrcNode.TYPE || pDefinition == ISrcContent.TYPE)
      return (T) this;
    return fNode.getAspect(pDefinition);
  }

  @Override
  protected String getOriginalContentName() {
    return fNode.getContentName();
  }

  @Override
  public String getContentType() {
    return fNode.getContentType();
  }

  @Override
  public int getContentStatus() {
    return fNode.getContentStatus();
  }

  @Override
  public long getContentSize() {
    return fNode.getContentSize();
  }

  @Override
  public long getLastModif() {
    return fNode.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return fNode.getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return fNode.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    return fNode.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return fNode.createAsFolder(pOptions);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fNode.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return fNode.newOutputStream(pEnsureBuffered);
  }

  @Override
  public boolean removeSrc() throws Exception {
    return fNode.removeSrc();
  }

}
