package eu.velvevo.commons.user;

import eu.velvevo.commons.util.collector.DatasCollector;
import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Registre des clés de propriétés des users.
 */
public class UserProps {

  /**
   * @return la clé internée, comparable par identité.
   */
  public static String declareUserPropKey(String pKey) {
    // Interning makes equal key strings the same object, so property keys can be compared with ==,
    // as getPropertyStatus does.
    return pKey.intern();
  }

  /**
   * @return un collecteur des propriétés demandées (clés internées).
   */
  public static IDatasCollector newUserPropsCollector(String... pKeys) {
    return new DatasCollector(pKeys);
  }

}
