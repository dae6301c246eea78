package eu.velvevo.core.universe;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.src.ISrcNode;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase.IInitProps;

import java.util.HashMap;

/**
 * Le contexte donné aux loaders pendant le chargement d'un univers. Il s'adapte en lui-même et en
 * ses propriétés d'initialisation (IInitProps), lues et posées par les balises initProperty.
 */
public class UniverseLoaderContext implements IAdaptable {

  /**
   * A plain map marked IInitProps, filled by initProperty tags and shared by all loaders of this
   * load.
   */
  protected static class InitProps extends HashMap<String, Object> implements IInitProps {
    private static final long serialVersionUID = 1L;
  }

  protected IUniverse.IUniverseInternal fUniverse;
  protected IUniverse fParentUniverse;
  /**
   * One resolver for the whole load, handed to sub-loaders through setContext.
   */
  protected DataResolver fDataResolver = new DataResolver();
  protected ISrcNode fCurrentSrcNode;
  protected InitProps fInitProps = new InitProps();

  public UniverseLoaderContext(IUniverse.IUniverseInternal pUniverse, IUniverse pParentUniverse, ISrcNode pCurrentSrcNode) {
    fUniverse = pUniverse;
    fParentUniverse = pParentUniverse;
    fCurrentSrcNode = pCurrentSrcNode;
  }

  /**
   * Only this class and IInitProps are adaptable; any other interface gives null.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    if(pInterface == UniverseLoaderContext.class)
      return (T) this;
    if(pInterface == IInitProps.class)
      return (T) fInitProps;
    return null;
  }

  public IUniverse.IUniverseInternal getUniverse() {
    return fUniverse;
  }

  /**
   * @return l'univers parent de celui qui est chargé, ou null.
   */
  public IUniverse getParentUniverse() {
    return fParentUniverse;
  }

  public DataResolver getDataResolver() {
    return fDataResolver;
  }

  /**
   * @return la source de la configuration en cours de lecture.
   */
  public ISrcNode getCurrentSrcNode() {
    return fCurrentSrcNode;
  }

}
