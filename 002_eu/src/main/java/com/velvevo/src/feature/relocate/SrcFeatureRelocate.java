package com.velvevo.src.feature.relocate;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Vue d'une source comme racine d'une arborescence : son URI est "", celles de ses descendants lui
 * sont relatives ; contenus et aspects restent ceux de la source.
 */
public class SrcFeatureRelocate {

  /**
   * @return la vue de pNode comme racine, null si pNode est null.
   */
  public static ISrcNode relocateAsRoot(ISrcNode pNode) {
    return pNode != null ? new RelocatedNode(pNode) : null;
  }

  protected static class RelocatedNode extends SrcNodeLnkBase {

    protected final ISrcNode fNode;

    protected RelocatedNode(ISrcNode pNode) {
      fNode = pNode;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
      if(pDefinition == ISrcNode.TYPE || pDefinition == ISrcContent.TYPE)
        return (T) this;
      return fNode.getAspect(pDefinition);
    }

    @Override
    protected ISrcNodeLnk findChild(String pChildName) {
      return new RelocatedNode(fNode.findNodeChild(pChildName)).setNodeLnkParent(this);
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

}
