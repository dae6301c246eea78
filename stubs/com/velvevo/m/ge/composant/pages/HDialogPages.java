package com.velvevo.m.ge.composant.pages;

import com.velvevo.m.ge.agent.IAgtDialogPage;
import com.velvevo.m.ge.generator.IPage;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.IAgtDialog;
import eu.velvevo.core.agt.impl.AgentDom;
import eu.velvevo.core.dialog.IContext;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Stand-in for the generation engine: the dialog of a page agent; its zones are the child elements
 * of the agent, whose value is their content as XML.
 */
public class HDialogPages implements IAgtDialogPage, IAgtDialog {

  protected final IAgent fAgent;
  protected final IContext fContext;
  protected IPage fPage;
  protected String fCdAction;

  public HDialogPages(IAgent pAgent, IContext pContext) {
    fAgent = pAgent;
    fContext = pContext;
  }

  /** A zone of the current page. */
  public class Zone {
    protected final AgentDom fZoneAgent;

    protected Zone(AgentDom pZoneAgent) {
      fZoneAgent = pZoneAgent;
    }

    public void writeValue(Writer pWriter, IAgtDialogPage pDialog, IAgent pAgent, Object pParam) throws Exception {
      Transformer vTransformer = TransformerFactory.newInstance().newTransformer();
      vTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
      vTransformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      for(Node vChild = fZoneAgent.getElement().getFirstChild(); vChild != null; vChild = vChild.getNextSibling())
        vTransformer.transform(new DOMSource(vChild), new StreamResult(pWriter));
    }
  }

  /** The page of the dialog, by its zones. */
  public class PageCourante {
    public Zone hGetZone(String pCode) {
      IAgent vZone = fAgent.getAgtChild(pCode);
      if(vZone == null)
        throw LogMgr.newException("Zone '%s' not found in the page '%s'.", pCode, getPageUrl());
      return new Zone((AgentDom) vZone);
    }
  }

  public PageCourante hGetPageCourante() {
    return new PageCourante();
  }

  public void setPage(IPage pPage) {
    fPage = pPage;
  }

  @Override
  public IPage getPage() {
    return fPage;
  }

  @Override
  public IAgent getAgent() {
    return fAgent;
  }

  @Override
  public Object getParam() {
    return null;
  }

  @Override
  public String getPageUrl() {
    String vUrl = ((AgentDom) fAgent).getElement().getAttribute("url");
    return vUrl.isEmpty() ? null : vUrl;
  }

  @Override
  public IContext getContext() {
    return fContext;
  }

  @Override
  public IUniverse getUniverse() {
    return fContext.getUniverse();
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
  public IDialog executeDialog() {
    return this;
  }

}
