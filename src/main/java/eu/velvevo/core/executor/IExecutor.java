package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.DataResolver;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Exécute des {@link IJob} et conserve leur état dans un {@link IJobStorage}. Les interfaces
 * optionnelles ({@link IJobFinder}, {@link IScheduler}) sont obtenues par getAdapted.
 */
public interface IExecutor extends IAdaptable {

  /**
   * Crée le handler du job et lance sa première tentative.
   *
   * @param pOptions options d'exécution, par exemple "autoRetry" (nombre de réessais en cas
   *          d'échec) ou "noRecovery" (le job n'est pas persisté).
   */
  IJobHandler executeJob(IJob pJob, Map<String, Object> pOptions);

  /**
   * Lance une nouvelle tentative d'un job existant.
   */
  void forceExecuteJob(IJobHandler pJobHandler);

  /**
   * @return le handler du job, ou null s'il n'est pas (ou plus) connu.
   */
  IJobHandler getJobById(String pJobId);

  /**
   * L'environnement passé à chaque job (cf. {@link IJob#ENVKEY_ScUniverse}).
   */
  Map<String, ? extends Object> getEnvironment();

  /**
   * Every job receives this map through IJob.setContext.
   */
  void setEnvironment(Map<String, ? extends Object> pEnvironment);

  /**
   * Starts pJobStorage with this executor. The storage stays in use until stopExecutor.
   */
  void startExecutor(IJobStorage pJobStorage);

  /**
   * Also stops the storage that was given to startExecutor.
   */
  void stopExecutor();

  /**
   * Initialise l'executor depuis sa balise XML dans la configuration de l'univers.
   *
   * @return null, ou le handler qui lira les éléments enfants de la balise.
   */
  IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);

  /**
   * Les opérations de l'executor réservées à son {@link IJobStorage}.
   */
  public interface IExecutorInternal extends IExecutor {

    /**
     * Lets the storage run work on the executor's own threads.
     */
    void execute(Runnable pCommand);

    /**
     * Lance une nouvelle tentative du job (au nom du créateur du job).
     */
    void launch(IJobHandler.IJobHandlerInternal pJobHandler);

  }

}
