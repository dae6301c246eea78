package eu.velvevo.core.executor;

import java.util.Map;

/**
 * Planification de l'exécution d'un job.
 */
public interface IScheduler {

  /**
   * The handler is created at once. Its execution is left to the storage's schedule for
   * pStartTime.
   */
  IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions);

}
