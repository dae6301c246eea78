package com.velvevo.m.ge.agent;

import com.velvevo.m.ge.generator.IGenerator;
import com.velvevo.m.ge.generator.IPage;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.base.GeneratorStatic;

import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.impl.AgentElt;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;

/**
 * Stand-in for the agent engine: the dialog of an agent of a model ({@link AgentElt}), in the
 * context of its parent dialog. Executed, the dialog of an agent with "url" asks the generator of
 * the context for its page, which it then produces as the page's template (the value of the agent,
 * UTF-8, the extension of its file given by "ext"); that of another agent executes the dialogs of
 * its enabled children.
 */
public class AgtDialog implements IAgtDialogNavigable, IAgtDialogPage, ITemplatePage {

  protected final AgentElt fAgent;
  protected IContext fContext;
  protected List<IAgent> fHierarchy = new ArrayList<>();
  protected IPage fPage;
  protected String fCdAction;

  public AgtDialog(AgentElt pAgent, IDialog pParent) {
    fAgent = pAgent;
    if(pParent != null)
      fContext = pParent.getContext();
    if(pParent instanceof IAgtDialogNavigable)
      fHierarchy.addAll(((IAgtDialogNavigable) pParent).getHierarchy());
  }

  @Override
  public IAgent getAgent() {
    return fAgent;
  }

  @Override
  public IContext getContext() {
    return fContext;
  }

  @Override
  public void setContext(IContext pContext) {
    fContext = pContext;
  }

  @Override
  public List<IAgent> getHierarchy() {
    return fHierarchy;
  }

  @Override
  public void setHierarchy(List<IAgent> pHierarchy) {
    fHierarchy = pHierarchy;
  }

  @Override
  public IAgent goToAgent(String pPath) {
    Node vAgent = fAgent;
    for(String vCode : pPath.split("/")) {
      if(vCode.equals("@@"))
        vAgent = fAgent.getOwnerDocument().getDocumentElement();
      else if(vCode.equals(".."))
        vAgent = vAgent.getParentNode() instanceof AgentElt ? vAgent.getParentNode() : null;
      else if(!vCode.isEmpty())
        vAgent = (Node) ((AgentElt) vAgent).getAgtChild(vCode);
      if(vAgent == null)
        return null;
    }
    return (IAgent) vAgent;
  }

  @Override
  public IDialog executeDialog() throws Exception {
    if(!fAgent.isAgtEnabled(this))
      return this;
    if(fAgent.hasAttribute("url")) {
      fPage = fContext.getAdapted(GeneratorStatic.class).createPage(this, this);
    } else {
      for(Node vChild = fAgent.getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
        if(vChild instanceof AgentElt)
          ((AgentElt) vChild).newDialog(this).executeDialog();
    }
    return this;
  }

  @Override
  public IPage getPage() {
    return fPage;
  }

  @Override
  public Object getParam() {
    return null;
  }

  @Override
  public String getPageUrl() {
    return fAgent.getAttribute("url").isEmpty() ? null : fAgent.getAttribute("url");
  }

  @Override
  public IUniverse getUniverse() {
    return fContext != null ? fContext.getUniverse() : null;
  }

  @Override
  public String getCdAction() {
    return fCdAction;
  }

  @Override
  public void setCdAction(String pCdAction) {
    fCdAction = pCdAction;
  }

  @Override
  public ContentHandler init(String pUrn, IGenerator pGenerator, Attributes pAttributes) {
    return null;
  }

  @Override
  public String getExtFileName(IAgtDialogPage pDialog) {
    return fAgent.hasAttribute("ext") ? fAgent.getAttribute("ext") : null;
  }

  @Override
  public void producePage(IAgtDialogPage pDialogPage) throws Exception {
    try(Writer vOut = new OutputStreamWriter(pDialogPage.getPage().getDestFile().newOutputStream(true), StandardCharsets.UTF_8)) {
      fAgent.writeValue(vOut, this, null);
    }
  }

}
