/*
 * Builds a FacetRemoteContent from the root element of its module declaration, using the code,
 * xpath and xpathNs attributes, and returns it as the loaded module.
 */
package eu.velvevo.facet.remoteContent;

import com.velvevo.m.bdp.module.HModuleLoader;
import com.velvevo.m.bdp.module.IHModule;

import org.xml.sax.Attributes;

/**
 * Lit la facette des contenus distants d'un type d'item :
 * &lt;module type="eu.velvevo.facet.remoteContent.FacetRemoteContentLoader" code="..."
 * xpath="adresse dans l'item" xpathNs="xmlns:p='...'"/&gt;.
 */
public class FacetRemoteContentLoader extends HModuleLoader {

  protected FacetRemoteContent fFacet;

  @Override
  public IHModule getLoadedObject() {
    // Stays null until the root element has been read.
    return fFacet;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element creates the facet; nested elements are accepted and ignored.
    if (isRootElt()) {
      fFacet = new FacetRemoteContent(fType, pAttributes.getValue("code"));
      fFacet.setXPath(pAttributes.getValue("xpath"), pAttributes.getValue("xpathNs"));
    }
    return true;
  }

}
