package eu.velvevo.core.executor;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.util.List;
import java.util.Map;

/**
 * Contrôle le cycle de vie d'un {@link IJob} et enregistrement des différentes exécutions. Les instances des implémentations de cette interface doivent être
 * créées par {@link IExecutor}.<br>
 *
 */
public interface IJobHandler {

  // =========== Constantes d'options ============

  /**
   * Valeur à utiliser pour les options "planned" et "autoRetries" de {@link IExecutor#executeJob(IJob, Map)} pour indiquer que l'exéuction ne doit pas être
   * planifiée dans le temps.
   */
  long NOT_PLANNED = -1;

  // =========== Implémentation des JobHandler ============

  /**
   * Retourne la clé unique qui identifie le {@link IJob} géré par ce {@link IJobHandler}.
   */
  String getJobId();

  /**
   * Retourne le {@link IJob} géré par le {@link IJobHandler}. La classe de l'instance retournée doit être celle passée à
   * {@link IExecutor#executeJob(IJob, java.util.Map)}.
   */
  IJob getJob();

  /**
   * Retourne les options d'exécution du job, c'est à dire les options passées à {@link IExecutor#executeJob(IJob, java.util.Map)}.
   */
  Map<String, Object> getExecuteOptions();

  /**
   * Heure de création du {@link IJob} géré par ce {@link IJobHandler}.
   */
  long getCreated();

  /**
   * L'identifiant de l'utilisateur ayant créé le {@link IJob} géré par ce {@link IJobHandler}.
   */
  String getCreatedBy();

  /**
   * Heure de la première tentative d'exécution du {@link IJob} géré par ce {@link IJobHandler}.
   */
  long getFirstStarted();

  /**
   * Heure de la fin de la dernière tentative d'exécution du {@link IJob} géré par ce {@link IJobHandler}.
   */
  long getLastFinished();

  /**
   * Résumé de la dernière tentative d'exécution du {@link IJob} géré par ce {@link IJobHandler}. Si {@link #getTries()} est vide, renvoie null.
   */
  IJobTry getLastTry();

  /**
   * Accesseur local au status du dernier essai.
   */
  EJobStatus getLastJobStatus();

  /**
   * Accesseur local à la date de planification de l'exécution. Retourne une date ou {@link #NOT_PLANNED} si l'exécution n'a pas été planifiée dans le temps.
   */
  long getPlanned();

  /**
   * Accesseur local au nombre de réessais automatiques en cas d'échec. Retourne le nombre d'essais ou {@link #NOT_PLANNED} si aucun réessai ne doit être fait.
   */
  int getAutoRetries();

  // =========== Gestion du handler ============

  /**
   * Retourne un {@link List} non modifiable et triable des tentives d'exécution du {@link IJob} géré par ce {@link IJobHandler}.
   */
  List<IJobTry> getTries();

  /**
   * Sérialise l'état d'un {@link IJob} dans un format JSON.
   *
   * @param pJson L'objet dans lequel seront injectées les caractéristiques du job.
   */
  void toJson(IJsonSerializer pJson);


  // =========== IJobHandlerInternal ============

  /**
   * Tagging du IJobHandler utilisé pour la cascade d'appel IJobHandler &lt;-- IExecutor --> IJob.
   */
  public interface IJobHandlerInternal extends IJobHandler {
  }


  // =========== JobTry ============

  /**
   * Classe décrivant une tentative d'exécution du {@link IJob} géré par un {@link IJobHandler}.
   */
  public interface IJobTry {

    /**
     * Référence au {@link IJobHandler} de rattachement.
     */
    IJobHandler getJobHandler();

    /**
     * L'horodatage de l'heure effective de la première exécution.
     */
    long getStarted();

    /**
     * L'horodatage de l'heure effective de fin de la dernière exécution.
     */
    long getFinished();

    /**
     * L'état de l'exécution de cette {@link IJobTry}
     */
    EJobStatus getTryStatus();

    /**
     * Le résultat d'exécution de la {@link IJobTry}. Retourne null, si la {@link IJobTry} est en cours d'exécution, si elle est planifiée pour un lancement ou si
     * elle a échoué.
     */
    JobResult getResult();

    /**
     * Le message d'erreur si la {@link IJobTry} a échoué.
     */
    String getErrorMessage();

    /**
     * Retourne le nom du compte (sgn) de l'utilisateur ayant déclenché le lancement (peut être null).
     */
    String getLaunchedBy();

  }

  /**
   * Enumération des différents status possibles lors de l'exécution du {@link IJob}.
   */
  public enum EJobStatus {
    /**
     * En attente de traitement, aucun traitement n'a été programmé.
     */
    waiting,
    /**
     * En attente de traitement, un traitement est planifié (option {@link IExecutor#executeJob(IJob, Map)}).
     */
    planned,
    /**
     * En cours de traitement.
     */
    pending,
    /**
     * Fin de traitement.
     */
    done,
    /**
     * Fin de traitement avec erreur.
     */
    failed;

    /**
     * @return true si la valeur est {@link #done} ou {@link #failed}.
     */
    public boolean isFinished() {
      // Only done and failed are final. Waiting, planned and pending all count as unfinished, so a
      // planned job that has not started yet, or one still running, is not finished. Its handler
      // may then still get new tries.
      return this == done || this == failed;
    }
  }



}
