package eu.velvevo.wsp.repos;

import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.service.SvcLoaderBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wspfs.FsWspProvider;

import java.nio.file.Paths;

import org.xml.sax.Attributes;

/**
 * Stand-in for the workspace engine: loads the repository service.
 *
 * <pre>
 * &lt;service type="...SvcRepositoryLoader" code="repos" rootFolder="{dataRoot}/wsps" defaultWspType="base" serverMode="true"&gt;
 *   &lt;packMgr type="eu.velvevo.wsp.pack.impl.PackMgrLoader" .../&gt;
 *   &lt;wsp code="main" title="..." wspType="base"/&gt;
 *   &lt;wspProvider type="...Loader" .../&gt; (other providers, as many as needed)
 * &lt;/service&gt;
 * </pre>
 *
 * Without rootFolder, the repository has no file-system workspaces.
 */
public class SvcRepositoryLoader extends SvcLoaderBase {

  @SuppressWarnings("unchecked")
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      SvcRepository vSvc = new SvcRepository();
      if(pAttributes.getValue("rootFolder") != null)
        vSvc.setWspProvider(new FsWspProvider(Paths.get(replaceSystemProps(pAttributes.getValue("rootFolder"))), pAttributes.getValue("defaultWspType")));
      vSvc.setServerMode(!"false".equals(pAttributes.getValue("serverMode")));
      vSvc.declareInUniverse(fUniverse, pAttributes.getValue("code"));
      fCurrentService = vSvc;
    } else if(pLocalName == "wsp") {
      ((FsWspProvider) ((SvcRepository) fCurrentService).getWspProvider()).declareWsp(pAttributes.getValue("code"), pAttributes.getValue("title"), pAttributes.getValue("wspType"));
    } else if(pLocalName == "packMgr") {
      IObjectLoader<IPackMgr> vLoader = (IObjectLoader<IPackMgr>) Class.forName(pAttributes.getValue(TAG_xxx_ATT_type)).getDeclaredConstructor().newInstance();
      vLoader.setContext(fContext);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      ((SvcRepository) fCurrentService).setPackMgr(vLoader.getLoadedObject());
    } else if(pLocalName == "wspProvider") {
      IObjectLoader<IWspProvider> vLoader = (IObjectLoader<IWspProvider>) Class.forName(pAttributes.getValue(TAG_xxx_ATT_type)).getDeclaredConstructor().newInstance();
      vLoader.setContext(fContext);
      vLoader.initSaxHandlerForElement(getXMLReader(), pUri, pLocalName, pQName, pAttributes);
      ((SvcRepository) fCurrentService).addWspProvider(vLoader.getLoadedObject());
    } else {
      return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
    }
    return true;
  }

}
