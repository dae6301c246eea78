package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Adaptation d'un gestionnaire de base appelé au début de chaque étape d'un {@link Rebuild}.
 */
public interface IRebuildManagerAdapter {

  /**
   * Called once at the start of each stage, before that stage's records are browsed.
   */
  void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager);

}
