package eu.velvevo.commons.log;

/**
 * Un point de trace nommé, actif quand la propriété système de son nom vaut "true".
 */
public class TracePoint {

  protected final String fName;

  /**
   * Volatile, so a write from another thread is seen by isEnabled without a lock.
   */
  protected volatile boolean fEnabled;

  public TracePoint(String pName, boolean pEnabled) {
    fName = pName;
    fEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public void publishDebug(String pMessage) {
    LogMgr.publishTrace("%s: %s", ILogMsg.LogType.Info, fName, pMessage);
  }

}
