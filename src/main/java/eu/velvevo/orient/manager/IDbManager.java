package eu.velvevo.orient.manager;

import eu.velvevo.commons.util.lang.IAdaptable;

/**
 * Gestionnaire propre à une base ouverte, créé par son gestionnaire de storage.
 */
public interface IDbManager extends IAdaptable {

  String getName();

  /**
   * The storage manager that created this database manager.
   */
  IStMgr getStorageManager();

}
