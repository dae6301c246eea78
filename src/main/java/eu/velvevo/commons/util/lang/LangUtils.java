package eu.velvevo.commons.util.lang;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LangUtils {

  /**
   * Daemon threads do not keep the JVM alive. The cached pool reuses idle threads and creates new
   * ones without limit.
   */
  protected static final ExecutorService sThreadProvider = Executors.newCachedThreadPool(pRunnable -> {
    Thread vThread = new Thread(pRunnable, "SC-thread-provider");
    vThread.setDaemon(true);
    return vThread;
  });

  /**
   * @return l'executor partagé pour les tâches de fond (threads démons créés à la demande).
   */
  public static Executor getThreadProvider() {
    return sThreadProvider;
  }

}
