package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registre des points de mesure du temps ({@link ChronoPoint}), par nom. Un point est désactivé
 * par défaut, sauf demande à l'enregistrement ou propriété système "chrono.&lt;nom&gt;"=true.
 */
public class ChronoMgr {

  protected static final Map<String, ChronoPoint> sPoints = new ConcurrentHashMap<>();

  public static ChronoPoint register(String pName) {
    return register(pName, null, false);
  }

  /**
   * @param pDescription libellé du point (non conservé).
   */
  public static ChronoPoint register(String pName, String pDescription, boolean pEnabled) {
    // The first registration wins, so a later call with pEnabled true returns the existing point
    // unchanged. Boolean.getBoolean needs the property to equal "true", in any case.
    return sPoints.computeIfAbsent(pName, k -> new ChronoPoint(k, pEnabled || Boolean.getBoolean("chrono." + k)));
  }

}
