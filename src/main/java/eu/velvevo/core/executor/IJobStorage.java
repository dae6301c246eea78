package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.universe.IUniverse;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Interface de préservation de l'état d'un {@link IJob}. Les implémentations de cette interface contiennent les instances créées par
 * {@link IExecutor#executeJob(IJob, Map)}.<br>
 *
 */
public interface IJobStorage extends IAdaptable {
  /**
   * subInterface au cas ou le jobStorage offre la possibilité de permettre de planifier des jobs à une certaine date
   *
   */
  public interface IJobScheduler {
    /**
     * Planifie un job à une certaine date
     */
    void schedule(IJobHandler.IJobHandlerInternal pHandler, long pStartTime);
  }



  /**
   * Crée un {@link IJob} à partir des informations données et retourne un {@link IJobHandler} l'encapulsant.
   *
   * @param pJob Le {@link IJob} a éxécuter.
   * @param pOptions Les options à stocker.
   * @param pAccount L'account de celui qui a créé le {@link IJob}.
   */
  IJobHandler.IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pOptions, String pAccount);

  /**
   * Retourne le handler correspondant au jobId
   */
  IJobHandler.IJobHandlerInternal getJobById(String pJobId);

  /**
   * Crée une nouvelle tentative à partir du JobHandler et d'informations complémentaires. Doit les sauvegarder de façon à ce que le JobHandler puisse les retourner
   * ultérieurement. Peut retourner null si aucune tentative ne doit être lancée.
   *
   * @param pJobHandler Le {@link IJobHandler} qui a créé le job.
   * @param pAccount Le nom de l'account à l'origine de l'appel (peut être null).
   */
  IJobHandler.IJobTry newTry(IJobHandler.IJobHandlerInternal pJobHandler, String pAccount);

  /**
   * Marque l'exécution d'un {@link IJob} comme étant en cours de traitement.
   */
  void tryWorking(IJobHandler.IJobTry pJobTry);

  /**
   * Met à jour le {@link JobResult} retourné par un JobTry.
   */
  void tryEnded(IJobHandler.IJobTry pJobTry, JobResult pResult, String pErrorMessage);

  /**
   * Sauvegarde l'état pour un checkpoint donné pour une tentative.
   */
  void saveCheckpoint(IJobHandler.IJobTry pJobTry, String checkpointName, Object checkpointState);

  /**
   * Charge puis retourne l'état pour un checkpoint donné pour une tentative.
   */
  Object loadCheckpoint(IJobHandler.IJobTry pJobTry, String checkpointName);

  /**
   * Retourne le contenu des données d'un JobTry particulier.
   */
  ISrcContent getDatas(IJobHandler.IJobTry pJobTry, String pKey);

  /**
   * Cette méthode est invoquée lorsque l'executor est démarré.
   */
  void startStore(IExecutor.IExecutorInternal pExecutor);

  /**
   * Cette méthode est invoquée lorsque l'executor est stoppé.
   */
  void stopStore();


  /**
   * Initialise l'objet lors de la lecture du fichier XML de l'univers. Si un fragment (puis) suit la balise, renvoyer le fragmentBranchHandler correspondant pour
   * que le fragment soit envoyé à l'objet pendant la lecture.
   *
   * @param pUniverse L'univers en cours de chargement.
   * @param pDataResolver Pour résoudre les datas de l'univers et ses plugins.
   * @param pInitContext Les informations nécessaires à l'initialisation d'un objet complexe.
   * @param pAttributes Les attributes de la balise de déclaration de l'objet.
   *
   * @return null si aucun traitement supplémentaires ne doit être fait. Sinon le fragmentBranchHandler correspondant au prochain élément à lire.
   */
  IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes);
}
