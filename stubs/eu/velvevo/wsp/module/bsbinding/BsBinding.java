package eu.velvevo.wsp.module.bsbinding;

import com.velvevo.m.bdp.item.IHWorkspace;

/**
 * Stand-in for the workspace engine: a binding to the behaviour sheet of a uri in a workspace.
 */
public class BsBinding implements IModuleBsBinding.IBsBinding {

  protected final IHWorkspace fBsWsp;
  protected final String fBsUri;

  public BsBinding(IHWorkspace pBsWsp, String pBsUri) {
    fBsWsp = pBsWsp;
    fBsUri = pBsUri;
  }

  @Override
  public IHWorkspace getBsWorkspace() {
    return fBsWsp;
  }

  @Override
  public String getBsUri() {
    return fBsUri;
  }

}
