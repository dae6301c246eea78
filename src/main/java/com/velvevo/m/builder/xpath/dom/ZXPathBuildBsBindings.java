package com.velvevo.m.builder.xpath.dom;

import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgentComputor;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;
import org.w3c.dom.Node;

/**
 * buildBsBindgings([générateurs]) : les liaisons aux feuilles de comportement des générateurs (par
 * défaut l'agent évalué), un <code>&lt;bsBinding uri="rootSpaceGen"/&gt;</code> par générateur qui
 * a un espace racine, comme les lit le loader des modules de génération.
 */
public class ZXPathBuildBsBindings extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    StringBuilder vBindings = new StringBuilder();
    XmlWriterAppendable vWriter = new XmlWriterAppendable(vBindings);
    try {
      // Without an argument, the context node is the only generator. Each node is cast to IAgent.
      for(Node vGenerator : getArgAsNodes(0, pCtx, getContextNode(pCtx))) {
        IAgent vSpace = ((IAgent) vGenerator).getAgtChild("rootSpaceGen");
        // A generator without a computable rootSpaceGen writes nothing, so the result can be an
        // empty string.
        if(vSpace instanceof IAgentComputor) {
          vWriter.writeStartTag("bsBinding");
          vWriter.writeAttribute("uri", ((IAgentComputor) vSpace).computeAsString(getDialog(pCtx), null));
          vWriter.writeEndEmptyTag();
        }
      }
    } catch(TransformerException e) {
      // execute can only throw TransformerException. Those are rethrown as is, and anything else
      // is wrapped, including a ClassCastException from a node that is not an agent.
      throw e;
    } catch(Exception e) {
      throw new TransformerException(e);
    }
    return new XString(vBindings.toString());
  }

}
