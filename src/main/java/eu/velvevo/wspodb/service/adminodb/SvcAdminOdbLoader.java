/*
 * Builds a SvcAdminOdb from its root service element. The loader reads the svcDbDriver attribute,
 * substitutes system properties in it, and declares the service in the universe under the
 * element's code. The driver code is only stored here; SvcAdminOdb.initAndLinkSvcs resolves it
 * later.
 */
package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Charge un service {@link SvcAdminOdb} :
 * 
 * <pre>
 * &lt;service type="eu.velvevo.wspodb.service.adminodb.SvcAdminOdbLoader" code="adminOdb" svcDbDriver="odb"/&gt;
 * </pre>
 */
public class SvcAdminOdbLoader extends SvcLoaderBase {

  public static final String TAG_service_ATT_svcDbDriver = "svcDbDriver";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    // Only the root element creates the service. Nested elements go to the base loader.
    if(isRootElt()) {
      SvcAdminOdb vService = new SvcAdminOdb();
      // If the driver service is missing or has the wrong type, the error surfaces later, when
      // initAndLinkSvcs checks the service type.
      vService.setSvcDbDriver(replaceSystemProps(pAttributes.getValue(TAG_service_ATT_svcDbDriver)));
      vService.declareInUniverse(fUniverse, pAttributes.getValue(TAG_xxx_ATT_code));
      fCurrentService = vService;
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
