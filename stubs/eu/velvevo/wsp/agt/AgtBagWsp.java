package eu.velvevo.wsp.agt;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.cachedobjects.SrcFeatureCachedObjects;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtBag;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.core.agt.impl.AgentDom;
import eu.velvevo.core.agt.impl.AgentElt;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.wsp.module.bsbinding.IModuleBsBinding;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the workspace engine: the agents of a source of a workspace, from the root element
 * of its XML (those of a model, {@link AgentElt}, if it is in the namespace of models).
 */
public class AgtBagWsp implements IAgtBag {

  protected final IAgtProvider fAgtProvider;
  protected final ISrcNode fSrcNode;

  public AgtBagWsp(IAgtProvider pAgtProvider, ISrcNode pSrcNode) {
    fAgtProvider = pAgtProvider;
    fSrcNode = pSrcNode;
  }

  protected Element getRootSrcElement() throws Exception {
    Document vDoc = SrcFeatureCachedObjects.getDom(fSrcNode, false);
    if(vDoc == null)
      throw LogMgr.newException("Source '%s' is not an XML file.", fSrcNode.getSrcUri());
    return vDoc.getDocumentElement();
  }

  /**
   * @return the bindings of this bag to behaviour sheets (none here).
   */
  protected List<IModuleBsBinding.IBsBinding> getBsBindings(IContext pContext) throws Exception {
    return Collections.emptyList();
  }

  @Override
  public IAgent getRootAgent() throws Exception {
    Element vRoot = getRootSrcElement();
    if(AgentElt.NS_MODEL.equals(vRoot.getNamespaceURI()))
      return AgentElt.getRootAgent(fSrcNode);
    return new AgentDom(fSrcNode, vRoot);
  }

}
