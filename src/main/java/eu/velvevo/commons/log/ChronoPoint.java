package eu.velvevo.commons.log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Point de mesure du temps passé dans un traitement : begin() puis end(begin) cumulent la durée et
 * le nombre d'appels. Un point désactivé ne mesure rien.
 */
public class ChronoPoint {

  protected final String fName;

  protected final boolean fEnabled;

  protected final AtomicLong fCount = new AtomicLong();

  protected final AtomicLong fTotalNanos = new AtomicLong();

  public ChronoPoint(String pName, boolean pEnabled) {
    fName = pName;
    fEnabled = pEnabled;
  }

  /**
   * @return le top de départ à rendre à end(), 0 si le point est désactivé.
   */
  public long begin() {
    // A disabled point never calls nanoTime, and end() recognizes its 0.
    return fEnabled ? System.nanoTime() : 0L;
  }

  public void end(long pBegin) {
    if(pBegin == 0L)
      return;
    fCount.incrementAndGet();
    fTotalNanos.addAndGet(System.nanoTime() - pBegin);
  }

  @Override
  public String toString() {
    // Milliseconds are truncated, so 1,999,999 ns prints as 1 ms.
    return fName + " : " + fCount.get() + " calls, " + fTotalNanos.get() / 1000000L + " ms";
  }

}
