package eu.velvevo.core.dialog;

import eu.velvevo.core.universe.IUniverse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the agent engine: a root context, in a universe.
 */
public class Context implements IContext {

  protected IUniverse fUniverse;
  protected final Map<String, Object> fProperties = new ConcurrentHashMap<>();

  public void setUniverse(IUniverse pUniverse) {
    fUniverse = pUniverse;
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  /** @param pValue null removes the property. */
  public void setContextProperty(String pKey, Object pValue) {
    if(pValue == null)
      fProperties.remove(pKey);
    else
      fProperties.put(pKey, pValue);
  }

  @Override
  public Object getContextProperty(String pKey) {
    return fProperties.get(pKey);
  }

}
