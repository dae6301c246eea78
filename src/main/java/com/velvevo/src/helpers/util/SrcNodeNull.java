/*
 * Node with no content and no place in a tree. Status, size and date are -1. Name, URI, type,
 * aspects and input stream are null. Listing returns the given list untouched and removal returns
 * false, while creation and writing throw UnsupportedOperationException. Subclasses override just
 * the getters they fill.
 */
package com.velvevo.src.helpers.util;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Un noeud sans contenu (inexistant), hors de toute arborescence. Base des noeuds en lecture
 * seule de ce package.
 */
public class SrcNodeNull implements ISrcNode {

  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    return null;
  }

  @Override
  public int getContentStatus() {
    return -1;
  }

  @Override
  public String getContentName() {
    return null;
  }

  @Override
  public long getContentSize() {
    return -1;
  }

  @Override
  public String getContentType() {
    return null;
  }

  @Override
  public long getLastModif() {
    return -1;
  }

  /**
   * Derived from getLastModif, so a subclass that sets a date, such as SrcNodeFromBlob's build
   * time, gets the same tree date for free.
   */
  @Override
  public long getTreeLastModif() {
    return getLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return pListToAppend;
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return null;
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeSrc() throws Exception {
    return false;
  }

  @Override
  public String getSrcUri() {
    return null;
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    // Each lookup returns a new null node, so a path walked from here never fails and ends on a
    // node with status -1.
    return new SrcNodeNull();
  }

}
