package eu.velvevo.orient.init;

import eu.velvevo.orient.engine.DbDriver;

/**
 * Configuration d'un driver par une classe java (&lt;javaConfig class=""/&gt;).
 */
public interface IDbDriverConfig {

  /**
   * Takes the concrete DbDriver, so setters such as addManager and addMigration can be reached.
   */
  void configureDriver(DbDriver pDbDriver);

}
