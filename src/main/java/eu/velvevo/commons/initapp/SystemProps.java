package eu.velvevo.commons.initapp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Propriétés de l'application : les propriétés locales (posées par l'application) masquent les
 * propriétés système de la JVM.
 */
public class SystemProps {

  protected static Map<String, String> sLocalProps = new ConcurrentHashMap<>();

  public static String getProperty(String pKey) {
    String vValue = sLocalProps.get(pKey);
    return vValue != null ? vValue : System.getProperty(pKey);
  }

  public static void setLocalProperty(String pKey, String pValue) {
    // Null removes the local value, which the map cannot hold, and makes the JVM property visible
    // again.
    if(pValue == null)
      sLocalProps.remove(pKey);
    else
      sLocalProps.put(pKey, pValue);
  }

}
