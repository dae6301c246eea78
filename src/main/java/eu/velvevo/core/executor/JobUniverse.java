/*
 * Runs a job's work inside a thread session of its universe, as the user whose account the job
 * session reports. Subclasses implement executeJob, and call stays final so the setup and teardown
 * always wrap it.
 */
package eu.velvevo.core.executor;

import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

/**
 * Décrit le processus de lancement encadré par l'univers de départ d'un job.
 *
 *
 */
public abstract class JobUniverse extends JobBasic {

  public JobUniverse() {
  }

  public JobUniverse(final Map<String, Object> pProps) {
    super(pProps);
  }

  @Override
  public final JobResult call() throws Exception {
    IUniverse vUniverse = getUniverse();
    vUniverse.startThreadSession();
    try {
      // Cleanup runs in reverse order of setup: the inner finally clears the thread user before
      // the outer finally ends the session, even when executeJob throws.
      ThreadUser.setUser(vUniverse.getUser(fJobSession.getOnBehalfOfUserAccount()));
      try {
        return executeJob();
      } finally {
        ThreadUser.setUser(null);
      }
    } finally {
      vUniverse.endThreadSession();
    }
  }

  protected abstract JobResult executeJob() throws Exception;

}
