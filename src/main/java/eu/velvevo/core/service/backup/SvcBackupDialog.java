package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialogue du service de sauvegarde. Les cdAction :
 * <ul>
 * <li>ListBackups (par défaut) : les sauvegardes, de la plus récente à la plus ancienne.
 * <li>GetStates : l'état des dernières sessions de sauvegarde, de restauration et de suppression.
 * <li>StartBackup : lance une sauvegarde (param : son id, facultatif).
 * <li>StartRestore : lance la restauration de la sauvegarde param (withCatchUp=true pour le
 * rattrapage).
 * <li>DeleteBackup : supprime la sauvegarde param.
 * </ul>
 * Le paramètre options (objet JSON) est passé aux sessions.
 */
public class SvcBackupDialog extends SvcDialogBase {

  public static final String CDACTION_ListBackups = "ListBackups";
  public static final String CDACTION_GetStates = "GetStates";
  public static final String CDACTION_StartBackup = "StartBackup";
  public static final String CDACTION_StartRestore = "StartRestore";
  public static final String CDACTION_DeleteBackup = "DeleteBackup";

  /**
   * Null when the request has no options parameter. It is passed as is to the service.
   */
  protected Map<String, Object> fParamOptions;
  /**
   * False unless the request sends withCatchUp=true, in any letter case.
   */
  protected boolean fParamWithCatchUp;

  /** Le résultat envoyé en JSON. */
  protected Object fResult;

  public SvcBackupDialog(SvcBackup pService) {
    super(pService);
  }

  @Override
  public SvcBackup getService() {
    return (SvcBackup) fService;
  }

  public void setParamOptions(Map<String, Object> pParamOptions) {
    fParamOptions = pParamOptions;
  }

  public void setParamWithCatchUp(boolean pParamWithCatchUp) {
    fParamWithCatchUp = pParamWithCatchUp;
  }

  public Object getResult() {
    return fResult;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_ListBackups;
  }

  /**
   * The JSON options reader is used unless the exec frame declares its own.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupReader.SINGLETON;
  }

  /**
   * The JSON sender is used unless the exec frame declares its own.
   */
  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcBackupSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    String vCdAction = getCdAction();
    SvcBackup vSvc = getService();
    if(CDACTION_ListBackups.equals(vCdAction)) {
      checkPermission(SvcBackup_Perms.list_backup);
      fResult = vSvc.getBackups();
    } else if(CDACTION_GetStates.equals(vCdAction)) {
      // Reading states needs only the list permission.
      checkPermission(SvcBackup_Perms.list_backup);
      Map<String, Object> vStates = new LinkedHashMap<>();
      vStates.put("backup", vSvc.getLastBackup());
      vStates.put("restore", vSvc.getLastRestore());
      vStates.put("deleteBackup", vSvc.getLastDeleteBackup());
      fResult = vStates;
    } else if(CDACTION_StartBackup.equals(vCdAction)) {
      checkPermission(SvcBackup_Perms.add_backup);
      // The service gives back a null session when it is busy, and notBusy turns that into an
      // error.
      fResult = notBusy(vSvc.startBackup(getParam(), fParamOptions));
    } else if(CDACTION_StartRestore.equals(vCdAction)) {
      checkPermission(SvcBackup_Perms.restore_backup);
      fResult = notBusy(vSvc.startRestore(getParam(), fParamWithCatchUp, fParamOptions));
    } else if(CDACTION_DeleteBackup.equals(vCdAction)) {
      checkPermission(SvcBackup_Perms.delete_backup);
      // Not wrapped in notBusy, so a null result is sent back to the client without raising an
      // error.
      fResult = vSvc.deleteBackup(getParam(), fParamOptions);
    } else {
      return super.xExecuteDialog();
    }
    // Returns this dialog so the sender can read fResult.
    return this;
  }

  /**
   * Permissions are checked only in enhanced security mode. Otherwise every action is allowed.
   */
  protected void checkPermission(IPermission pPermission) {
    if(ScSecurity.isEnhancedSecurity())
      getUniverse().checkPermission(pPermission);
  }

  protected Object notBusy(Object pSession) {
    if(pSession == null)
      throw LogMgr.newException("A backup or restore session is already in progress.");
    return pSession;
  }

}
