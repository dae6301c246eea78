package eu.velvevo.commons.log;

/**
 * Point de trace de mise au point : ses messages ne sont publiés (en Info) que s'il est activé.
 */
public class TracePoint {

  protected final String fName;

  protected final boolean fEnabled;

  public TracePoint(String pName, boolean pEnabled) {
    fName = pName;
    fEnabled = pEnabled;
  }

  public boolean isEnabled() {
    return fEnabled;
  }

  public void publishDebug(String pMessage) {
    if(fEnabled)
      LogMgr.publishTrace("%s : %s", fName, pMessage);
  }

}
