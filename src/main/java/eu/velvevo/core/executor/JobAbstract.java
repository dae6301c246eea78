package eu.velvevo.core.executor;

import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

/**
 * Base d'un {@link IJob} : conserve le contexte d'exécution donné par l'executor.
 */
public abstract class JobAbstract implements IJob {

  protected IJobSession fJobSession;

  protected Map<String, ? extends Object> fEnvironment;

  @Override
  public void setContext(IJobSession pJobSession, Map<String, ? extends Object> pEnvironment) {
    // The executor calls this again before each try, on the thread that runs the try.
    fJobSession = pJobSession;
    fEnvironment = pEnvironment;
  }

  /**
   * Par défaut, aucune interface.
   */
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  /**
   * @return l'univers de l'executor (clé {@link IJob#ENVKEY_ScUniverse} de l'environnement).
   */
  protected IUniverse getUniverse() {
    // Returns null when no environment was given. The value under the key must be an IUniverse, or
    // the cast throws.
    return fEnvironment != null ? (IUniverse) fEnvironment.get(ENVKEY_ScUniverse) : null;
  }

}
