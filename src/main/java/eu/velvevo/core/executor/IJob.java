package eu.velvevo.core.executor;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Définit pour un objet le fait d'être un job capable d'être exécuté par un Executor.<br/>
 * Un job est callable : la tâche à exécuter est implémentée dans la méthode call().<br/>
 * Un job est adaptable.
 * <p/>
 */
public interface IJob extends Callable<JobResult>, IAdaptable, IJsonisable {
  // ========= Implémentation des job =============================


  /**
   * Implémente la tâche principale du job et retourne un éventuel résultat.<br />
   *
   * @return le BO qui encapsule le résultat du job (retour de {@link JobResult#getSystemResult()}).
   * @throws Exception En cas d'échec critique dans le job.
   */
  @Override
  JobResult call() throws Exception;

  /**
   * @return Le 'jobSgn' du Job.
   */
  String getJobSgn();

  /**
   * Initialise l'objet via sa représentation JSON. Les propriétés peuvent être conservées en variables internes pour exécuter le traitement {@link #call()}.<br/>
   *
   * @param pProps La représentation JSON du job, intiliasée en tant qu'objet.
   * @return this
   */
  IJob initFromJson(Map<String, Object> pProps);

  /**
   * Appelé juste avant l'exécution du Job pour lui fournir son context d'exécution.
   *
   * @param pJobSession contient les informations relatives à la session d'exécution.
   * @param pEnvironment l'environnement accessible via le service d'exécution (cf. {@link IExecutor}).
   * @see IJobSession
   */
  void setContext(IJobSession pJobSession, Map<String, ? extends Object> pEnvironment);


  // ========= Constantes de clé d'environnement ==========

  /**
   * Clé d'environnement correspondant à l'univers donné à l'initialisation du service d'exécution.
   */
  String ENVKEY_ScUniverse = "ScUniverse";


  // ========= IJobSession : Classe interne de contract entre l'IJob et son exec =============================

  /**
   * Interface entre le {@link IJob} et son exécution. Permet de fournir les informations d'environnement à la session d'exécution (compte de
   * l'utilisateur à l'origine de l'exécution, stockage du contexte d'exécution pour une future poursuite d'une exécution stoppée en plein vol ou échouée...).
   */
  interface IJobSession {

    /**
     * Retourne le nom du compte (sgn) de l'utilisateur au nom duquel le job tourne déjà ou va tourner.
     *
     * @return le nom du compte de l'utilisateur.
     */
    String getOnBehalfOfUserAccount();

    /**
     * Sauvegarde l'état pour un checkpoint donné (cf. {@link #loadCheckpoint(String)}). Cela permet de poursuivre l'exécution d'un {@link IJob} qui aurait été
     * interrompu brutalement en cas de restart du serveur.<br />
     * <br />
     * <i>Note : Evidemment l'état à sauvegarder doit être sérialisable pour être persisté, mais certains contextes d'exécution ne proposant pas de persistance ne
     * feront rien.</i>
     *
     * @param checkpointName Le checkpoint souhaité (à vous de gérer).
     * @param checkpointState L'état du checkpoint.
     * @see IExecutor.IExecutorInternal
     */
    void saveCheckpoint(String checkpointName, Object checkpointState);

    /**
     * Charge puis retourne l'état pour un checkpoint donné (cf. {@link #saveCheckpoint(String, Object)}). Cela permet de poursuivre l'exécution d'un {@link IJob} qui
     * aurait été interrompu brutalement en cas de restart du serveur.<br />
     * <br />
     * <i>Note : Certains contextes d'exécution ne proposant pas de persistance retournerons toujours null.</i>
     *
     * @param checkpointName Le checkpoint souhaité (à vous de gérer).
     * @return L'état du checkpoint.
     * @see IExecutor.IExecutorInternal
     */
    Object loadCheckpoint(String checkpointName);

    /**
     * Retourne un flux de données sérialisées liées à l'exécution du job dont il est question.
     *
     * @param pDatasKey Clé de données
     * @return le flux de données
     */
    ISrcContent getDatas(String pDatasKey);

  }

}
