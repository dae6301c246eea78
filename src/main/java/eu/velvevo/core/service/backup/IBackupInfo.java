package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

/**
 * L'état d'une sauvegarde, en cours ou terminée.
 */
public interface IBackupInfo extends IJsonisable {

  /**
   * Constants are stored by name in backupInfo.json and read back with valueOf, so renaming one
   * breaks reading existing files.
   */
  public enum EBackupStatus {
    building, available, deleted
  }

  public enum EBackupError {
    lockWrite, cancelled, other
  }

  String getBackupId();

  long getStarted();

  /**
   * @return -1 tant que la sauvegarde est en cours.
   */
  long getEnded();

  /**
   * @return l'étape en cours, ou null si elle n'est pas connue.
   */
  EBackupStep getCurrentStep();

  EBackupStatus getBackupStatus();

  /**
   * @return null si la sauvegarde n'a pas échoué.
   */
  EBackupError getError();

  String getErrorDetails();

}
