/*
 * Declares the four permissions that the backup dialog checks. Each one is fetched from, or
 * created once in, the global permission manager under a dialog.backup# name.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;

public interface SvcBackup_Perms {

  IPermission add_backup = PermissionMgr.GLOBAL.getOrCreate("dialog.backup#add_backup", null, IUser.PERM_APPLY_ON);
  IPermission list_backup = PermissionMgr.GLOBAL.getOrCreate("dialog.backup#list_backup", null, IUser.PERM_APPLY_ON);
  IPermission restore_backup = PermissionMgr.GLOBAL.getOrCreate("dialog.backup#restore_backup", null, IUser.PERM_APPLY_ON);
  IPermission delete_backup = PermissionMgr.GLOBAL.getOrCreate("dialog.backup#delete_backup", null, IUser.PERM_APPLY_ON);

}
