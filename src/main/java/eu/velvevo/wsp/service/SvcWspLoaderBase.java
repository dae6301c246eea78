package eu.velvevo.wsp.service;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Base des loaders des services d'atelier :
 * <code>&lt;service type="..." code="..." repos="&lt;code du service du dépôt&gt;"/&gt;</code>.
 */
public abstract class SvcWspLoaderBase extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(!isRootElt())
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
    // Un service déjà déclaré sous ce code est repris.
    SvcWspBase vSvc = (SvcWspBase) fUniverse.getService(vCode);
    if(vSvc == null) {
      vSvc = xNewService();
      vSvc.declareInUniverse(fUniverse, vCode);
    }
    // Set on every declaration, so the last repos read for a code wins.
    vSvc.setReposSvcCode(replaceSystemProps(pAttributes.getValue("repos")));
    fCurrentService = vSvc;
    return true;
  }

  protected abstract SvcWspBase xNewService();

}
