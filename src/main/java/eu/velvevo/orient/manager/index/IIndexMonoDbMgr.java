package eu.velvevo.orient.manager.index;

import eu.velvevo.orient.manager.IDbManager;

/**
 * Index clé -> valeur d'une base.
 */
public interface IIndexMonoDbMgr<K, V> extends IDbManager {

  /**
   * Reads pKey from the index of this database.
   */
  V get(K pKey);

}
