package eu.velvevo.core.agt.impl;

import com.velvevo.m.ge.composant.pages.HDialogPages;
import com.velvevo.src.ISrcNode;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.dialog.IDialog;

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

  @Override
  public CharSequence getAgtCodeAsString() {
    return fElement.getLocalName();
  }

  @Override
  public String getAgtUriAsString() {
    return fSrc.getSrcUri() + "#" + fElement.getLocalName();
  }

  @Override
  public Node getFirstChild() {
    return fElement.getFirstChild();
  }

  @Override
  public boolean isAgtEnabled(IDialog pDialog) {
    return true;
  }

  /** No alias in these agents. */
  @Override
  public String resolveAlias(String pPath) {
    return pPath;
  }

  @Override
  public IAgtDialog newDialog() {
    return new HDialogPages(this, null);
  }

  @Override
  public IAgtDialog newDialog(IDialog pParent) {
    return new HDialogPages(this, pParent.getContext());
  }

}
