/*
 * Handles the root element of a service declaration. It reads the code and dbDriver attributes and
 * looks up the named driver through DbDriverProvider. It then wraps the driver in a SvcOdbDriver
 * and declares that service in the universe under the code. Any other element goes to the base
 * loader.
 */
package eu.velvevo.orient.service.odbdriver;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.orient.DbDriverProvider;
import eu.velvevo.orient.IDbDriver;

import org.xml.sax.Attributes;

/**
 * Charge un service {@link SvcOdbDriver} sur un driver déjà déclaré (&lt;dbDriver name=""/&gt;) :
 * 
 * <pre>
 * &lt;service type="eu.velvevo.orient.service.odbdriver.SvcOdbDriverLoader" code="odb" dbDriver="main"/&gt;
 * </pre>
 */
public class SvcOdbDriverLoader extends SvcLoaderBase {

  public static final String TAG_service_ATT_dbDriver = "dbDriver";

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
      String vDriverName = replaceSystemProps(pAttributes.getValue(TAG_service_ATT_dbDriver));
      IDbDriver vDriver = DbDriverProvider.getDbDriver(vDriverName);
      // An unknown driver name stops loading with an exception that names both the driver and the
      // service code.
      if(vDriver == null)
        throw LogMgr.newException("DbDriver '%s' unknown for service '%s'.", vDriverName, vCode);
      fCurrentService = new SvcOdbDriver(vDriver);
      fCurrentService.declareInUniverse(fUniverse, vCode);
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
