package eu.velvevo.core.service.executor;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.SvcLoaderBase;

import org.xml.sax.Attributes;

/**
 * Charge un service d'exécution :
 *
 * <pre>
 * &lt;service type="eu.velvevo.core.service.executor.SvcExecutorLoader" code="executor"&gt;
 *   &lt;executor type="eu.velvevo.core.executor.ExecutorLocal" poolSize="4"/&gt;
 *   &lt;jobStorage type="eu.velvevo.core.executor.store.ram.JobStorageRam" failedJobsPreserved="20"&gt;
 *     &lt;fsStorage pendingJobsPath="..."/&gt;
 *   &lt;/jobStorage&gt;
 * &lt;/service&gt;
 * </pre>
 *
 * L'executor et le stockage sont instanciés par leur classe (attribut type), puis initialisés par
 * leur initFromXml, qui peut lire les éléments enfants.
 */
public class SvcExecutorLoader extends SvcLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(isRootElt()) {
      // The code attribute names the service. The executor and jobStorage children are only read
      // after this root element has created it.
      String vCode = pAttributes.getValue(TAG_xxx_ATT_code);
      xLoadService(vCode, SvcExecutor.class, SvcExecutor::new);
      return true;
    }
    // The == test matches only when the reader passes local names as interned strings.
    if(pLocalName == "executor") {
      // The cast of fCurrentService relies on the root element having already created a
      // SvcExecutor.
      IExecutor vExecutor = (IExecutor) newInstance(pAttributes);
      ((SvcExecutor) fCurrentService).setExecutor(vExecutor);
      // initFromXml may return a handler for the element's children, or null when there is nothing
      // more to read.
      readChildren(vExecutor.initFromXml(fUniverse, fDataResolver, getContext(), pAttributes));
      return true;
    }
    if(pLocalName == "jobStorage") {
      IJobStorage vStorage = (IJobStorage) newInstance(pAttributes);
      ((SvcExecutor) fCurrentService).setJobStorage(vStorage);
      readChildren(vStorage.initFromXml(fUniverse, fDataResolver, getContext(), pAttributes));
      return true;
    }
    return super.xStartElement(pUri, pLocalName, pQName, pAttributes);
  }

  protected Object newInstance(Attributes pAttributes) throws Exception {
    // System properties in the type attribute are replaced before the class is looked up. The
    // class needs an accessible no-argument constructor.
    return Class.forName(replaceSystemProps(pAttributes.getValue(TAG_xxx_ATT_type))).getDeclaredConstructor().newInstance();
  }

  /**
   * Le handler (s'il y en a un) lit les enfants de l'élément courant, puis rend la main.
   */
  protected void readChildren(IFragmentSaxHandler pHandler) {
    if(pHandler != null)
      pHandler.initSaxHandlerForChildren(fXMLReader);
  }

}
