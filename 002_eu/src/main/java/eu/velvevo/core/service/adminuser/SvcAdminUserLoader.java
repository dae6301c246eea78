package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Charge le service d'administration des users : &lt;service
 * type="eu.velvevo.core.service.adminuser.SvcAdminUserLoader" code="adminUser"/&gt;.
 */
public class SvcAdminUserLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(!isRootElt())
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
    try {
      fCurrentService = (SvcAdminUser) fUniverse.getService(vCode);
      if(fCurrentService == null) {
        fCurrentService = new SvcAdminUser();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      }
    } catch(Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
    }
    return true;
  }

}
