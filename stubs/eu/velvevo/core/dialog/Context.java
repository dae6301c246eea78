package eu.velvevo.core.dialog;

import eu.velvevo.core.universe.IUniverse;

/**
 * Stand-in for the agent engine: a root context, in a universe.
 */
public class Context implements IContext {

  protected IUniverse fUniverse;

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

}
