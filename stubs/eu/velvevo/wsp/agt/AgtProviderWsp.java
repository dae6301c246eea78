package eu.velvevo.wsp.agt;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtPrincRef;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.wsp.item.IWspSrc;

/**
 * Stand-in for the workspace engine: the agents of the sources of a workspace, from a source; a
 * reference without uri is that source.
 */
public class AgtProviderWsp implements IAgtProvider {

  protected final ISrcNode fSrcNode;

  public AgtProviderWsp(ISrcNode pSrcNode) {
    fSrcNode = pSrcNode;
  }

  @Override
  public IAgtPrincRef resolveAgtPrincRefFromSrcPath(String pSrcPath, Object pOptions1, Object pOptions2, Object pOptions3) {
    return () -> pSrcPath;
  }

  @Override
  public IAgtBag getAgtBagByRef(IAgtPrincRef pRef, IContext pContext) {
    ISrcNode vSrc = fSrcNode;
    if(pRef.getSrcUri() != null) {
      IHWorkspace vWsp = fSrcNode.getAspect(IWspSrc.WORKSPACE_ASPECT_TYPE);
      vSrc = vWsp.findNodeByUri(pRef.getSrcUri());
    }
    return vSrc.getContentStatus() == 1 ? new AgtBagWsp(this, vSrc) : null;
  }

}
