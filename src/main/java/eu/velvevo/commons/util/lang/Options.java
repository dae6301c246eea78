package eu.velvevo.commons.util.lang;

import java.util.Map;

/**
 * Options passées sous la forme d'un tableau clé/valeur : { "key1", value1, "key2", value2... }.
 */
public class Options {

  /**
   * Vrai pour Boolean.TRUE et pour la chaine "true" (sans tenir compte de la casse).
   */
  public static boolean isTrue(Object pValue) {
    if(pValue instanceof Boolean)
      return ((Boolean) pValue).booleanValue();
    if(pValue == null)
      return false;
    // Other strings, such as "yes" or "1", are neither true nor false.
    return pValue.toString().trim().equalsIgnoreCase("true");
  }

  /**
   * Vrai pour Boolean.FALSE et pour la chaine "false" (sans tenir compte de la casse). Null n'est ni
   * vrai ni faux.
   */
  public static boolean isFalse(Object pValue) {
    if(pValue instanceof Boolean)
      return !((Boolean) pValue).booleanValue();
    if(pValue == null)
      return false;
    return pValue.toString().trim().equalsIgnoreCase("false");
  }

  public static boolean isTrue(Object[] pOptions, String pKey) {
    return isTrue(get(pOptions, pKey));
  }

  /**
   * Vrai seulement si la clé est présente avec une valeur fausse.
   */
  public static boolean isFalse(Object[] pOptions, String pKey) {
    return isFalse(get(pOptions, pKey));
  }

  public static Object get(Object[] pOptions, String pKey) {
    if(pOptions == null)
      return null;
    // Keys sit at even indexes and the first match wins. A trailing key without a value is
    // ignored.
    for(int i = 0; i + 1 < pOptions.length; i += 2) {
      // pKey must not be null; null keys in the array never match.
      if(pKey.equals(pOptions[i]))
        return pOptions[i + 1];
    }
    return null;
  }

  /**
   * Convertit une Map, un tableau d'options ou null en tableau d'options.
   */
  public static Object[] objectToOptions(Object pObject) {
    if(pObject == null)
      return new Object[0];
    // The array is returned as is, not copied.
    if(pObject instanceof Object[])
      return (Object[]) pObject;
    if(pObject instanceof Map<?, ?>) {
      Map<?, ?> vMap = (Map<?, ?>) pObject;
      // Each entry takes two slots. For example, a map of 3 entries gives 6.
      Object[] vResult = new Object[vMap.size() * 2];
      int i = 0;
      for(Map.Entry<?, ?> vEntry : vMap.entrySet()) {
        vResult[i++] = vEntry.getKey();
        vResult[i++] = vEntry.getValue();
      }
      return vResult;
    }
    throw new ScException("Options not supported : " + pObject);
  }

}
