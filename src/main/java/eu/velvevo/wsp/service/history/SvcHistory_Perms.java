/*
 * Declares the history dialog's six permissions. They cover listing, restoring and permanent
 * deletion, each once for the trash and once for the history. All share SvcWspSrc_Perms.APPLY_ON
 * as their scope.
 */
package eu.velvevo.wsp.service.history;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.wsp.service.wspsrc.SvcWspSrc_Perms;

public interface SvcHistory_Perms {

  /**
   * Because the scope is the sources service's constant, changing that constant moves all six
   * scopes with it.
   */
  IPermission ListTrashedNodes = PermissionMgr.GLOBAL.getOrCreate("dialog.history#ListTrashedNodes", null, SvcWspSrc_Perms.APPLY_ON);
  IPermission ListHistoryNodes = PermissionMgr.GLOBAL.getOrCreate("dialog.history#ListHistoryNodes", null, SvcWspSrc_Perms.APPLY_ON);
  IPermission RestoreFromTrash = PermissionMgr.GLOBAL.getOrCreate("dialog.history#RestoreFromTrash", null, SvcWspSrc_Perms.APPLY_ON);
  IPermission RestoreFromHistory = PermissionMgr.GLOBAL.getOrCreate("dialog.history#RestoreFromHistory", null, SvcWspSrc_Perms.APPLY_ON);
  IPermission DeletePermanentlyFromTrash = PermissionMgr.GLOBAL.getOrCreate("dialog.history#DeletePermanentlyFromTrash", null, SvcWspSrc_Perms.APPLY_ON);
  IPermission DeletePermanentlyFromHistory = PermissionMgr.GLOBAL.getOrCreate("dialog.history#DeletePermanentlyFromHistory", null, SvcWspSrc_Perms.APPLY_ON);

}
