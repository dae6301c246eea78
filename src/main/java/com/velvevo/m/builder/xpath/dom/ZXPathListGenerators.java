package com.velvevo.m.builder.xpath.dom;

import com.velvevo.m.builder.gen.HModelGenerator;

import eu.velvevo.core.agt.IAgent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * listGenerators([modèles]) : les agents générateurs des modèles (par défaut le modèle de l'agent
 * évalué), par leurs linksGenerators et leurs links, chacun une fois, dans l'ordre où ils sont
 * trouvés.
 */
public class ZXPathListGenerators extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    List<Node> vGenerators = new ArrayList<>();
    try {
      // By default the model is the document element of the context node's document.
      for(Node vModel : getArgAsNodes(0, pCtx, getContextNode(pCtx).getOwnerDocument().getDocumentElement()))
        HModelGenerator.listAllGenerators(new ArrayList<>(), vGenerators, (IAgent) vModel, getDialog(pCtx));
    } catch(TransformerException e) {
      // Failures from the generator lookup, including a cast of a non-agent node, come out as
      // TransformerException.
      throw e;
    } catch(Exception e) {
      throw new TransformerException(e);
    }
    return newNodeSet(vGenerators, pCtx);
  }

}
