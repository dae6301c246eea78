package com.velvevo.m.builder.xpath.dom;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * listXmlFromBuffer(clé) : les noeuds rangés dans le tampon du contexte du dialogue sous cette
 * clé : un noeud, une liste de noeuds, les valeurs d'une Map ou d'une collection, ou un texte XML
 * (ses noeuds de premier niveau).
 */
public class ZXPathListXmlFromBuffer extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    List<Node> vNodes = new ArrayList<>();
    try {
      // A null value, or a value of any other type, adds no nodes.
      xAddNodes(getDialog(pCtx).getContext().getBuffer(getArgAsString(0, pCtx, "")), vNodes);
    } catch(Exception e) {
      throw new TransformerException(e);
    }
    return newNodeSet(vNodes, pCtx);
  }

  protected static void xAddNodes(Object pValue, List<Node> pNodes) throws Exception {
    // Node is tested before NodeList, since some DOM nodes are also NodeLists. A stored node is
    // kept whole rather than replaced by its children.
    if(pValue instanceof Node) {
      pNodes.add((Node) pValue);
    } else if(pValue instanceof NodeList) {
      for(int i = 0; i < ((NodeList) pValue).getLength(); i++)
        pNodes.add(((NodeList) pValue).item(i));
    } else if(pValue instanceof Map) {
      // Only the values are used and keys are ignored. The recursion also flattens nested maps and
      // collections.
      xAddNodes(((Map<?, ?>) pValue).values(), pNodes);
    } else if(pValue instanceof Collection) {
      for(Object vValue : (Collection<?>) pValue)
        xAddNodes(vValue, pNodes);
    } else if(pValue instanceof CharSequence) {
      DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
      // Namespace awareness keeps prefixed names in their namespace, so prefixes must be declared
      // within the text.
      vFactory.setNamespaceAware(true);
      // The buffer wrapper lets text with several top-level nodes parse. Only its children are
      // returned, including text nodes. Malformed XML throws.
      xAddNodes(vFactory.newDocumentBuilder().parse(new InputSource(new StringReader("<buffer>" + pValue + "</buffer>"))).getDocumentElement().getChildNodes(), pNodes);
    }
  }

}
