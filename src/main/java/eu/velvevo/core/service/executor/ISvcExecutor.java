package eu.velvevo.core.service.executor;

import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.service.IService;

/**
 * Un service qui met un {@link IExecutor} à disposition de l'univers.
 */
public interface ISvcExecutor extends IService {

  /**
   * The executor this service offers to the rest of the universe.
   */
  IExecutor getExecutor();

}
