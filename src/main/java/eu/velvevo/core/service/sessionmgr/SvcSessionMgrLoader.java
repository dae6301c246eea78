/*
 * Handles the root service element by creating or fetching the session manager and, when
 * timeoutInMin is given, setting its timeout converted from minutes. Nested elements go to the
 * base loader.
 */
package eu.velvevo.core.service.sessionmgr;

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
    SvcSessionMgr vSvc = xLoadService(vCode, SvcSessionMgr.class, SvcSessionMgr::new);
    String vTimeout = replaceSystemProps(pAttributes.getValue("timeoutInMin"));
    if(vSvc != null && vTimeout != null)
      vSvc.setTimeoutInMs(ObjectConverter.getLong(vTimeout) * 60000L);
    return true;
  }

}
