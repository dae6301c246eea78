package eu.velvevo.orient.init;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.orient.engine.DbDriver;

/**
 * Base des loaders d'un élément &lt;manager type=""/&gt; d'un driver : ils créent le gestionnaire de
 * storage et l'ajoutent au driver (DbDriver.addManager).
 */
public abstract class ManagerLoaderBase extends FragmentSaxHandlerBase {

  /**
   * Must be set before the element is parsed, because the created manager is added to this driver.
   */
  protected DbDriver fDbDriver;

  public void setDbDriver(DbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

}
