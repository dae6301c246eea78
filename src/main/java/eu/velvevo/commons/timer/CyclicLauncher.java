/*
 * Repeats short Runnables on one shared daemon thread, keyed by the Runnable instance so each one
 * can later be cancelled.
 */
package eu.velvevo.commons.timer;

import eu.velvevo.commons.log.LogMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Lance périodiquement des tâches courtes, sur un unique thread démon partagé.
 */
public class CyclicLauncher {

  protected static final CyclicLauncher sSingleton = new CyclicLauncher();

  public static CyclicLauncher get() {
    return sSingleton;
  }

  /**
   * A daemon thread does not keep the JVM alive; with a single thread, a slow task delays the
   * others.
   */
  protected final ScheduledExecutorService fExecutor = Executors.newSingleThreadScheduledExecutor(pRunnable -> {
    Thread vThread = new Thread(pRunnable, "CyclicLauncher");
    vThread.setDaemon(true);
    return vThread;
  });

  protected final Map<Runnable, ScheduledFuture<?>> fLaunchers = new ConcurrentHashMap<>();

  /**
   * @param pPeriodInSec délai en secondes entre la fin d'un lancement et le suivant.
   */
  public void addLauncher(Runnable pLauncher, int pPeriodInSec) {
    // A Runnable is scheduled only once: adding it again keeps the first schedule and ignores the
    // new period. The first run comes one period after the call.
    fLaunchers.computeIfAbsent(pLauncher, k -> fExecutor.scheduleWithFixedDelay(() -> {
      try {
        k.run();
      } catch(Throwable e) {
        LogMgr.publishException(e);
      }
    }, pPeriodInSec, pPeriodInSec, TimeUnit.SECONDS));
  }

  public void removeLauncher(Runnable pLauncher) {
    ScheduledFuture<?> vFuture = fLaunchers.remove(pLauncher);
    // false lets a run already in progress finish.
    if(vFuture != null)
      vFuture.cancel(false);
  }

}
