package eu.velvevo.core.service.backupinplace;

import eu.velvevo.core.service.backup.IBackupNode;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * <p>
 * Interface à implémenter par tout service pouvant être appelé lors d'un backup in place (sans arrêt donc)
 */
public interface IBackupInPlaceNode {

  /**
   * The session always runs lockAndSynchDatas first, then unlockDatas, either after the backup or
   * right away on failure.
   */
  public static enum EBackupInPlaceStep {
    /**
     * Etape 1: Verrouillage et synchronisation effectués de concert au niveau de tous les nodes enregistrés.
     */
    lockAndSynchDatas,

    /**
     * Déverrouillage de tous les nodes, en fin de backup ou en cas d'erreur sur un des nodes.
     */
    unlockDatas

  }

  /**
   * Exécute l'étape demandée et prévient le callback à la fin, en cas de succès ou d'échec.
   * 
   * @param pBackupInPlaceStep
   *          l'étape courante : verrouillage et synchronisation ou bien déverrouillage
   * @param pContext
   *          contexte de la session de backup
   * @param pCallback
   *          le callback prévenu à la fin de l'étape en cas d'échec ou de succès
   */
  void execBackupInPlace(EBackupInPlaceStep pBackupInPlaceStep, IBackupInPlaceContext pContext, IBackupNode.IBackupCallback pCallback);

  /**
   * Handed to each node at every step; the params map is shared by all nodes of one session.
   */
  public interface IBackupInPlaceContext {

    /**
     * @return timeout pour le lock en ms
     */
    int getTimeoutForLockInMs();

    /**
     * @return executor grâce auquel on peut lancer un Runnable exécutant la synchro / le lock / l'unlock des données du node considéré
     */
    public Executor getExecutor();

    /**
     * @return la map conservant des données relatives à la session
     */
    Map<String, Object> getParams();
  }
}
