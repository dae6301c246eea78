package eu.velvevo.orient.manager;

import eu.velvevo.orient.IDatabase;

/**
 * Gestionnaire attaché au storage d'un driver (déclaré par &lt;manager type=""/&gt;), prévenu du
 * démarrage et de la fermeture du driver ; il crée un {@link IDbManager} par base ouverte.
 */
public interface IStMgr {

  /**
   * Key under which the driver registers the manager. A second manager with the same name replaces
   * the first.
   */
  String getName();

  IDbManager createDbManager(IDatabase pDb);

  void onAfterStartDriver();

  void onBeforeCloseDriver();

}
