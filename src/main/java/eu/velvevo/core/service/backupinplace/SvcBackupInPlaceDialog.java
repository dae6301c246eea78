package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialogue du service de backup in place.
 * <p>
 * Les cdAction:
 * <ul>
 * <li>GetBackupStates : consulte l'état de la sauvegarde précédente et de la dernière sauvegarde
 * (i.e. soit la sauvegarde en cours, soit la sauvegarde finie).
 * <li>StartBackup : verrouille et synchronise les données des nodes
 * <li>EndBackup : déverrouille les données des nodes
 * </ul>
 */
public class SvcBackupInPlaceDialog extends SvcDialogBase {

  public static String CDACTION_GetBackupStates = "GetBackupStates";
  public static String CDACTION_StartBackup = "StartBackup";
  public static String CDACTION_EndBackup = "EndBackup";

  public SvcBackupInPlaceDialog(IService pService) {
    super(pService);
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetBackupStates;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A sender declared in the exec frame takes precedence over the default JSON sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupInPlaceSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();

    // GetBackupStates changes nothing; the sender writes the state.
    if (vCdAction.equals(CDACTION_GetBackupStates)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackupInPlace_Perms.GetBackupStates);
      }

    } else if (vCdAction.equals(CDACTION_StartBackup)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackupInPlace_Perms.Backup);
      }
      // Returns normally even when locking failed; the sender reports that from the session state.
      getService().lockAndSynchDatas();
    } else if (vCdAction.equals(CDACTION_EndBackup)) {
      if (ScSecurity.isEnhancedSecurity()) {
        getUniverse().checkPermission(SvcBackupInPlace_Perms.Backup);
      }
      getService().unlockDatas();
    }
    return this;
  }

  @Override
  public SvcBackupInPlace getService() {
    return (SvcBackupInPlace) fService;
  }

}
