package eu.velvevo.core.universe;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.commons.util.xml.IObjectLoader;

/**
 * Base des loaders d'un gestionnaire de users (&lt;userMgr type="..."&gt;) : le gestionnaire chargé
 * devient celui de l'univers ; fUserMgrToOverride est celui que l'univers avait jusque-là (null
 * sinon), que le loader peut compléter.
 */
public abstract class UserMgrLoaderBase extends UniverseSubLoaderBase implements IObjectLoader<IUserMgr> {

  protected IUserMgr fUserMgrToOverride;

  @Override
  public IFragmentSaxHandler setContext(IAdaptable pContext) {
    // super.setContext sets fUniverse, so it must run before fUniverse is read here.
    super.setContext(pContext);
    // With no universe in the context, fUserMgrToOverride stays null and the loader has nothing to
    // complete.
    if(fUniverse != null)
      fUserMgrToOverride = fUniverse.getUserMgr();
    return this;
  }

}
