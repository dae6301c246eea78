package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrLoader;

import org.xml.sax.Attributes;

/**
 * Charge le service SvcAuthCas : comme SvcUserSelfMgrLoader, avec &lt;casServer url="..."
 * version="3.0" singleLogOut="true"/&gt;, &lt;sessionMgr svcCd="..."/&gt; et les étapes CAS
 * findAccount (groupes found, notFound), newVolatileUser (userClass), copyCasAttribute (casName,
 * userFieldName) et createSession (forExecFrames).
 */
public class SvcAuthCasLoader extends SvcUserSelfMgrLoader {

  static {
    // sStepsMap is static, so once this class is loaded these element names map to these step
    // classes.
    sStepsMap.put("findAccount", FindAccountInUserMgrStep.class);
    sStepsMap.put("newVolatileUser", NewVolatileUserStep.class);
    sStepsMap.put("copyCasAttribute", CopyCasAttributeStep.class);
    sStepsMap.put("createSession", CreateSessionCASMainStep.class);
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if (isRootElt()) {
      // Le service est déclaré ici, la base le reprend.
      String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
      // An existing service under this code is kept; a missing code declares nothing here.
      if (vCode != null && fUniverse.getService(vCode) == null) {
        new SvcAuthCas().declareInUniverse(fUniverse, vCode);
      }
    } else if (pLocalName == "casServer" && fCurrentSteps == null) {
      // This is read only outside a step list; inside one, the element goes to the base.
      SvcAuthCas vSvc = (SvcAuthCas) fCurrentService;
      vSvc.setCasServerUrl(replaceSystemProps(pAttributes.getValue("url")));
      vSvc.setCasVersion(SvcAuthCas.ECasVersion.getVersion(pAttributes.getValue("version")));
      // SLO is off unless Options.isTrue accepts singleLogOut.
      vSvc.setSLOEnabled(Options.isTrue(pAttributes.getValue("singleLogOut")));
      return true;
    } else if (pLocalName == "sessionMgr" && fCurrentSteps == null) {
      ((SvcAuthCas) fCurrentService).setSessionMgrSvcCd(pAttributes.getValue("svcCd"));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

}
