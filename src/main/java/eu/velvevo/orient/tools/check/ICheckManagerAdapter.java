package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Adaptation d'un gestionnaire de base vérifié avant et après le parcours des valeurs d'un
 * {@link CheckDb} (voir getCurrentStage).
 */
public interface ICheckManagerAdapter {

  /**
   * Called once before and once after the values are browsed, on the same CheckDb.
   */
  void checkManager(CheckDb pCheckProcess, IDbManager pManager);

}
