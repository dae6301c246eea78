/*
 * Returns, as an XPath node set, the models reached through the "links" children of each generator
 * argument, or of the context node when no argument is given, and then through those models' own
 * links. xAddLinkedModels walks them depth-first into one shared list, which keeps them in the
 * order found and stops revisits.
 */
package com.velvevo.m.builder.xpath.dom;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentLinker;
import eu.velvevo.core.agt.IAgtDialog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * listModelsFromGenerators([générateurs]) : les modèles liés par les links des générateurs (par
 * défaut l'agent évalué), puis par les links de ces modèles, chacun une fois.
 */
public class ZXPathListModelsFromGenerators extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    List<Node> vModels = new ArrayList<>();
    try {
      for(Node vGenerator : getArgAsNodes(0, pCtx, getContextNode(pCtx)))
        xAddLinkedModels((IAgent) vGenerator, vModels, getDialog(pCtx));
    } catch(TransformerException e) {
      // A TransformerException passes through unchanged so it is not wrapped twice; any other
      // failure is wrapped.
      throw e;
    } catch(Exception e) {
      throw new TransformerException(e);
    }
    return newNodeSet(vModels, pCtx);
  }

  protected static void xAddLinkedModels(IAgent pAgent, List<Node> pModels, IAgtDialog pDialog) throws Exception {
    IAgent vLinks = pAgent.getAgtChild("links");
    if(vLinks == null)
      return;
    for(Node vLink = vLinks.getFirstChild(); vLink != null; vLink = vLink.getNextSibling()) {
      if(!(vLink instanceof IAgentLinker))
        continue;
      for(IAgent vModel : ((IAgentLinker) vLink).getLinkedAgents(pDialog, null)) {
        // A cycle such as A links B links A ends here, because A is already in the list.
        if(vModel != null && !pModels.contains(vModel)) {
          pModels.add((Node) vModel);
          xAddLinkedModels(vModel, pModels, pDialog);
        }
      }
    }
  }

}
