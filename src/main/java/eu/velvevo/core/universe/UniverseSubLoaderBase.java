package eu.velvevo.core.universe;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

/**
 * Base des loaders d'un fragment de la configuration d'un univers. L'univers et le résolveur sont
 * donnés au constructeur ou, pour un loader instancié par son nom de classe, pris dans le
 * {@link UniverseLoaderContext} passé en contexte.
 */
public abstract class UniverseSubLoaderBase extends FragmentSaxHandlerBase {

  protected IUniverse.IUniverseInternal fUniverse;

  protected DataResolver fDataResolver;

  /**
   * Used by loaders instantiated by class name; universe and resolver then come from setContext.
   */
  public UniverseSubLoaderBase() {
  }

  public UniverseSubLoaderBase(IUniverse.IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pContext) {
    super(pContext);
    fUniverse = pUniverse;
    fDataResolver = pDataResolver;
  }

  @Override
  public IFragmentSaxHandler setContext(IAdaptable pContext) {
    super.setContext(pContext);
    UniverseLoaderContext vLoaderContext = getLoaderContext();
    if(vLoaderContext != null) {
      // Values given to the constructor win; the context fills only fields still null.
      if(fUniverse == null)
        fUniverse = vLoaderContext.getUniverse();
      if(fDataResolver == null)
        fDataResolver = vLoaderContext.getDataResolver();
    }
    return this;
  }

  public UniverseLoaderContext getLoaderContext() {
    // Null when there is no context or it cannot be adapted to UniverseLoaderContext.
    return fContext != null ? fContext.getAdapted(UniverseLoaderContext.class) : null;
  }

  /**
   * @return la source de la configuration en cours de lecture, ou null.
   */
  public ISrcNode getCurrentSrcNode() {
    UniverseLoaderContext vLoaderContext = getLoaderContext();
    return vLoaderContext != null ? vLoaderContext.getCurrentSrcNode() : null;
  }

}
