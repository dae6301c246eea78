package eu.velvevo.core.service.sessionmgr;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Charge le gestionnaire de sessions : &lt;service
 * type="eu.velvevo.core.service.sessionmgr.SvcSessionMgrLoader" code="sessionMgr"
 * timeoutInMin="30"/&gt;.
 */
public class SvcSessionMgrLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(!isRootElt())
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
    try {
      fCurrentService = (SvcSessionMgr) fUniverse.getService(vCode);
      if(fCurrentService == null) {
        fCurrentService = new SvcSessionMgr();
        fCurrentService.declareInUniverse(fUniverse, vCode);
      }
      String vTimeout = replaceSystemProps(pAttributes.getValue("timeoutInMin"));
      if(vTimeout != null)
        ((SvcSessionMgr) fCurrentService).setTimeoutInMs(ObjectConverter.getLong(vTimeout) * 60000L);
    } catch(Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
    }
    return true;
  }

}
