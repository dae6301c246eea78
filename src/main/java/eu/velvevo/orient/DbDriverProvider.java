package eu.velvevo.orient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Les drivers déclarés, par nom.
 */
public class DbDriverProvider {

  /**
   * Shared by the whole process. A null name throws, since ConcurrentHashMap takes no null keys.
   */
  protected static final Map<String, IDbDriver> sDrivers = new ConcurrentHashMap<>();

  public static IDbDriver getDbDriver(String pName) {
    return sDrivers.get(pName);
  }

  /**
   * Remplace le driver de même nom.
   */
  public static void addDbDriver(IDbDriver pDriver) {
    sDrivers.put(pDriver.getName(), pDriver);
  }

}
