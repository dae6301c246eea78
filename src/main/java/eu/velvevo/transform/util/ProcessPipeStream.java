package eu.velvevo.transform.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Vide un flux (sortie d'un processus) dans un Appendable, sur un thread à part, pour que le
 * processus ne se bloque pas sur un tampon plein.
 */
public class ProcessPipeStream {

  /**
   * Idle threads are reused, and as daemons they do not keep the JVM alive.
   */
  protected static final ExecutorService sExecutor = Executors.newCachedThreadPool(pRunnable -> {
    Thread vThread = new Thread(pRunnable, "SC-processPipe");
    vThread.setDaemon(true);
    return vThread;
  });

  /**
   * @return le futur rend pOut quand le flux est lu jusqu'au bout (puis fermé).
   */
  public static <A extends Appendable> Future<A> pipeStream(InputStream pIn, A pOut) {
    // Read errors surface as ExecutionException from Future.get; read pOut only after the future
    // completes.
    return sExecutor.submit(() -> {
      // Without a charset the reader uses the platform default. Closing the reader closes pIn.
      try(Reader vIn = new InputStreamReader(pIn)) {
        char[] vBuf = new char[4096];
        for(int vRead; (vRead = vIn.read(vBuf)) >= 0;)
          pOut.append(new String(vBuf, 0, vRead));
      }
      return pOut;
    });
  }

}
