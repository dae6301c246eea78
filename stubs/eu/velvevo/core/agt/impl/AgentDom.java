package eu.velvevo.core.agt.impl;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.agt.IAgent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the agent engine: an agent over an element of the DOM of its source; its children
 * are its child elements, by name.
 */
public class AgentDom implements IAgent {

  protected final ISrcNode fSrc;
  protected final Element fElement;

  public AgentDom(ISrcNode pSrc, Element pElement) {
    fSrc = pSrc;
    fElement = pElement;
  }

  @Override
  public ISrcNode getSrc() {
    return fSrc;
  }

  public Element getElement() {
    return fElement;
  }

  @Override
  public IAgent getAgtChild(String pCode) {
    for(Node vChild = fElement.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
      if(vChild instanceof Element && vChild.getLocalName().equals(pCode))
        return new AgentDom(fSrc, (Element) vChild);
    return null;
  }

}
