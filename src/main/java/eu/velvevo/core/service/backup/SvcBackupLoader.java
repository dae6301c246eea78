/*
 * Builds the backup service from its XML element. The root element creates the service under its
 * code, and each known child element configures that service. System properties are replaced in
 * every value except the defaultProp key. Unknown child elements go to the base loader.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.service.SvcLoaderBase;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

/**
 * Charge un service de sauvegarde :
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.backup.SvcBackupLoader" code="backup"&gt;
 *   &lt;node svcCode="executor"/&gt;
 *   &lt;backupRepos path="..." idTemplate="..." sequencePath="..."/&gt;
 *   &lt;restoreRepos path="..." idTemplate="..."/&gt;
 *   &lt;backupContext timeoutForLockInMs="30000"/&gt;
 *   &lt;defaultProp key="..." value="..."/&gt;
 * &lt;/service&gt;
 * </pre>
 */
public class SvcBackupLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
      xLoadService(vCode, SvcBackup.class, SvcBackup::new);
      return true;
    }
    SvcBackup vSvc = (SvcBackup) fCurrentService;
    // node may repeat; each occurrence adds one more node service code.
    if(pLocalName == "node") {
      vSvc.addNodeSvcCode(replaceSystemProps(pAttributes.getValue("svcCode")));
    } else if(pLocalName == "backupRepos") {
      vSvc.setBackupReposPath(Paths.get(replaceSystemProps(pAttributes.getValue("path"))));
      // The same backupRepos element sets both the folder and the id factory, with its template
      // and sequence path.
      vSvc.setBackupIdFactory(replaceSystemProps(pAttributes.getValue("idTemplate")), replaceSystemProps(pAttributes.getValue("sequencePath")));
    } else if(pLocalName == "restoreRepos") {
      vSvc.setRestoreReposPath(Paths.get(replaceSystemProps(pAttributes.getValue("path"))));
      vSvc.setRestoreIdFactory(replaceSystemProps(pAttributes.getValue("idTemplate")));
    } else if(pLocalName == "backupContext") {
      // 30000 is passed to ObjectConverter.getInt as its default, used in place of a value it
      // cannot read.
      vSvc.setTimeoutForLockInMs(ObjectConverter.getInt(replaceSystemProps(pAttributes.getValue("timeoutForLockInMs")), 30000));
    } else if(pLocalName == "defaultProp") {
      // The key is kept exactly as written; only the value goes through system-property
      // replacement.
      vSvc.addDefaultProp(pAttributes.getValue("key"), replaceSystemProps(pAttributes.getValue("value")));
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

}
