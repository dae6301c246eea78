package eu.velvevo.core.service;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.xml.IObjectLoader;
import eu.velvevo.core.universe.UniverseSubLoaderBase;

import java.util.function.Supplier;

import org.xml.sax.Attributes;

/**
 * Base des loaders de service. L'élément racine (code="...") crée ou reprend le service dans
 * fCurrentService ; les sous-classes lisent ses éléments propres et passent les autres ici.
 */
public abstract class SvcLoaderBase extends UniverseSubLoaderBase implements IObjectLoader<IService> {

  protected SvcBase fCurrentService;

  @Override
  public IService getLoadedObject() {
    return fCurrentService;
  }

  /**
   * Traite les éléments communs à tous les services (initProperty) ; un autre élément est inconnu.
   */
  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == TAG_initProperty) {
      setInitProperty(pAttributes);
      return true;
    }
    // False means the element is not handled here.
    return false;
  }

  /**
   * Reprend le service pCode de l'univers, ou y déclare celui que crée pNewService ; un échec est
   * publié (fCurrentService reste alors null).
   */
  protected <S extends SvcBase> S xLoadService(String pCode, Class<S> pClass, Supplier<S> pNewService) {
    try {
      // If a service of another class already has this code, the cast throws and the failure is
      // published like any other. pNewService is only called when no service has the code.
      S vService = pClass.cast(fUniverse.getService(pCode));
      if(vService == null) {
        vService = pNewService.get();
        vService.declareInUniverse(fUniverse, pCode);
      }
      // Only reached on success; on failure fCurrentService keeps whatever it held before.
      fCurrentService = vService;
      return vService;
    } catch(Exception e) {
      LogMgr.publishException(e, "Loading service '%s' failed in '%s'.", ILogMsg.LogType.Error, pCode, getCurrentSrcNode().getSrcUri());
      return null;
    }
  }

  @Override
  protected void xTagUnknown(String pUri, String pLocalName, String pName, Attributes pAttributes) {
    // The code is null while no service has been loaded.
    LogMgr.publishTrace("Element '%s' unknown in service '%s'.", ILogMsg.LogType.Warning, pLocalName, fCurrentService != null ? fCurrentService.getSvcCode() : null);
  }

}
