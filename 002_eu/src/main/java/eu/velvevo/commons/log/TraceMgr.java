package eu.velvevo.commons.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registre des points de trace ({@link TracePoint}), par nom. Un point est désactivé, sauf
 * propriété système "trace.&lt;nom&gt;"=true.
 */
public class TraceMgr {

  protected static final Map<String, TracePoint> sPoints = new ConcurrentHashMap<>();

  public static TracePoint register(String pName) {
    return sPoints.computeIfAbsent(pName, k -> new TracePoint(k, Boolean.getBoolean("trace." + k)));
  }

}
