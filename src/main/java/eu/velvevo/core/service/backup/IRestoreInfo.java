package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.core.service.backup.IBackupNode.ERestoreStep;

/**
 * L'état d'une restauration, en cours ou terminée.
 */
public interface IRestoreInfo extends IJsonisable {

  /**
   * pending while ended is -1; failed whenever a final error was recorded.
   */
  public enum ERestoreStatus {
    pending, failed, done
  }

  String getBackupId();

  String getRestoreId();

  long getStarted();

  /**
   * @return -1 tant que la restauration est en cours.
   */
  long getEnded();

  /**
   * Null once the session has ended, whether it succeeded or failed.
   */
  ERestoreStep getCurrentStep();

  ERestoreStatus getRestoreStatus();

  String getErrorDetails();

}
