/*
 * Each call makes a new point, enabled only if the property pName equals "true".
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.initapp.SystemProps;

/**
 * Enregistre les points de trace.
 */
public class TraceMgr {

  public static TracePoint register(String pName) {
    return new TracePoint(pName, "true".equals(SystemProps.getProperty(pName)));
  }

}
