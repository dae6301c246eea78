package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Implémentation du loader permettant de charger un service de backupInPlace.
 * <p>
 * Ce loader supporte le format suivant :
 * 
 * <pre>
 * &lt;directory codeMethod="..." provider="..." name="wsa"&gt;
 *   &lt;!-- noeuds appelés par le service de backup --&gt;
 *   &lt;node svcCode="hvWs"/&gt;
 *   &lt;!-- Timeout pour le lock en ms --&gt;
 *   &lt;backupContext timeoutForLockInMs="30000"/&gt;
 *   ...
 * &lt;/directory&gt;
 * </pre>
 * 
 * </p>
 */
public class SvcBackupInPlaceLoader extends SvcLoaderBase {

  /**
   * @see eu.velvevo.core.service.SvcLoaderBase#xStartElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    boolean vResult = true;
    if(isRootElt()) {
      String vCode = pAttributes.getValue("code");
      try {
        // A service already declared under this code is reused and extended by this file.
        fCurrentService = (SvcBackupInPlace) fUniverse.getService(vCode);
        if(fCurrentService == null) {
          fCurrentService = new SvcBackupInPlace();
          fCurrentService.declareInUniverse(fUniverse, vCode);
        }
      } catch(Exception e) {
        LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, vCode, getCurrentSrcNode().getSrcUri());
      }
    } else if(pLocalName == "node") {
      ((SvcBackupInPlace) fCurrentService).addNodeSvcCode(replaceSystemProps(pAttributes.getValue("svcCode")));
    } else if(pLocalName == "backupContext") {
      ((SvcBackupInPlace) fCurrentService)
          .setTimeoutForLockInMs(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("timeoutForLockInMs")), 30000));
    } else {
      // Other elements are left to the base loader.
      vResult = super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return vResult;
  }
}
