package com.velvevo.m.builder.xpath.dom;

import eu.velvevo.core.agt.IAgtDialog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMIterator;
import org.apache.xpath.Expression;
import org.apache.xpath.NodeSetDTM;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.FunctionMultiArgs;
import org.apache.xpath.objects.XNodeSet;
import org.w3c.dom.Node;

/**
 * Base des fonctions XPath du constructeur de modèles : le propriétaire du contexte XPath est le
 * dialogue de l'agent évalué.
 */
public abstract class ZXPathFunctionBase extends FunctionMultiArgs {

  protected static IAgtDialog getDialog(XPathContext pCtx) {
    // The caller must set the owner object to an IAgtDialog, or this cast fails.
    return (IAgtDialog) pCtx.getOwnerObject();
  }

  protected static Node getContextNode(XPathContext pCtx) {
    // The current node is a DTM handle and is turned into its DOM node.
    int vNode = pCtx.getCurrentNode();
    return pCtx.getDTM(vNode).getNode(vNode);
  }

  /**
   * @return l'argument d'index pIdx (0 à 2), null s'il n'est pas donné.
   */
  protected Expression getArg(int pIdx) {
    // Any index other than 0 or 1 reads the third argument.
    return pIdx == 0 ? getArg0() : pIdx == 1 ? getArg1() : getArg2();
  }

  protected String getArgAsString(int pIdx, XPathContext pCtx, String pDefault) throws TransformerException {
    // The default is used only when the argument is absent. An argument that evaluates to empty
    // gives "".
    return getArg(pIdx) != null ? getArg(pIdx).execute(pCtx).str() : pDefault;
  }

  /**
   * @return les noeuds de l'argument, ou pDefault s'il n'est pas donné.
   */
  protected List<Node> getArgAsNodes(int pIdx, XPathContext pCtx, Node pDefault) throws TransformerException {
    List<Node> vNodes = new ArrayList<>();
    if(getArg(pIdx) == null) {
      // pDefault is added as is, even when it is null.
      vNodes.add(pDefault);
    } else {
      // An argument that is not a node set makes iter() throw.
      DTMIterator vIter = getArg(pIdx).execute(pCtx).iter();
      for(int vNode; (vNode = vIter.nextNode()) != DTM.NULL;)
        vNodes.add(pCtx.getDTM(vNode).getNode(vNode));
    }
    return vNodes;
  }

  protected static XNodeSet newNodeSet(List<? extends Node> pNodes, XPathContext pCtx) {
    NodeSetDTM vNodes = new NodeSetDTM(pCtx.getDTMManager());
    // Duplicates are not removed here; callers must pass distinct nodes.
    for(Node vNode : pNodes)
      vNodes.addNode(pCtx.getDTMHandleFromNode(vNode));
    return new XNodeSet(vNodes);
  }

}
