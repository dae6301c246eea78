package eu.velvevo.core.service.backup;

import eu.velvevo.commons.syntax.json.IJsonisable;

/**
 * L'état d'une suppression de sauvegarde.
 */
public interface IDeleteBackupInfo extends IJsonisable {

  /**
   * Id of the backup this deletion targets.
   */
  String getBackupId();

  /**
   * @return -1 tant que la suppression est en cours.
   */
  long getEnded();

  /**
   * @return null si la suppression n'a pas échoué.
   */
  String getErrorDetails();

}
