package com.velvevo.m.ge.generator.web;

import com.velvevo.m.ge.composant.pages.HDialogPages;
import com.velvevo.m.ge.generator.ISkin;
import com.velvevo.m.ge.generator.ITemplatePage;
import com.velvevo.m.ge.generator.base.GeneratorStatic;
import com.velvevo.m.ge.pages.BasePage;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.agt.IAgent;
import eu.velvevo.core.agt.ICtxAdapterAgtProvider;
import eu.velvevo.core.agt.impl.AgentDom;
import eu.velvevo.core.dialog.IContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stand-in for the generation engine: the web generator. Its destination gets the published files,
 * then the files of the chosen skin (property "skin"), then one page per "page" child of the root
 * agent (the root element of the generated item): written at its "url", produced by the
 * ITemplatePage class named by its "type" (default BasePage) from its zones (its child elements).
 */
public class WebGenerator extends GeneratorStatic {

  @Override
  protected void xGenerate(IContext pContext) throws Exception {
    copyChildren(fPubRoot);
    String vSkin = (String) getProperty("skin");
    if(vSkin != null) {
      ISkin vSkinDef = fMapSkins != null ? fMapSkins.get(vSkin) : null;
      if(vSkinDef == null)
        throw LogMgr.newException("Skin '%s' unknown.", vSkin);
      copyChildren(vSkinDef.getSkinSrc());
    }
    IAgent vRoot = pContext.getAdapted(ICtxAdapterAgtProvider.class).getAgtPrincByRef(ICtxAdapterAgtProvider.AGTPRINCREF_ROOTGEN, pContext);
    if(vRoot == null)
      throw LogMgr.newException("Root agent of the generation not found.");
    for(Node vChild = ((AgentDom) vRoot).getElement().getFirstChild(); vChild != null; vChild = vChild.getNextSibling()) {
      if(!(vChild instanceof Element) || !vChild.getLocalName().equals("page"))
        continue;
      Element vPageElt = (Element) vChild;
      String vType = vPageElt.getAttribute("type");
      ITemplatePage vTemplate = vType.isEmpty() ? new BasePage() : (ITemplatePage) Class.forName(vType).getDeclaredConstructor().newInstance();
      AttributesImpl vAtts = new AttributesImpl();
      NamedNodeMap vAttrs = vPageElt.getAttributes();
      for(int i = 0; i < vAttrs.getLength(); i++) {
        Attr vAttr = (Attr) vAttrs.item(i);
        vAtts.addAttribute(vAttr.getNamespaceURI() != null ? vAttr.getNamespaceURI() : "", vAttr.getLocalName(), vAttr.getName(), "CDATA", vAttr.getValue());
      }
      vTemplate.init(vRoot.getSrc().getSrcUri() + "#" + vPageElt.getAttribute("url"), this, vAtts);
      HDialogPages vDialog = new HDialogPages(new AgentDom(vRoot.getSrc(), vPageElt), pContext);
      vDialog.setPage(createPage(vDialog, vTemplate));
    }
  }

  protected void copyChildren(ISrcNode pFolder) throws Exception {
    if(pFolder == null || pFolder.getContentStatus() != 2)
      return;
    for(ISrcNode vChild : pFolder.listChildrenNodes(null))
      SrcFeatureCopyMove.copy(vChild, fDestRoot.findNodeChild(vChild.getContentName()), SrcFeatureCopyMove.ITEB_MERGE);
  }

}
