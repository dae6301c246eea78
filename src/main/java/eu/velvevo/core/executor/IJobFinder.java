package eu.velvevo.core.executor;

import java.util.EnumSet;
import java.util.Iterator;

/**
 * Recherche des jobs connus d'un stockage.
 */
public interface IJobFinder {

  /**
   * @param pAccountCreator null pour ne pas filtrer sur le créateur.
   * @param pLikeSgn null pour ne pas filtrer sur le jobSgn.
   */
  Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pLikeSgn);

  /**
   * @param pAfter, pBefore bornes (incluse, exclue) de la date de référence du job ; 0 pour ne pas
   *          borner.
   */
  Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pLikeSgn, long pAfter, long pBefore);

}
