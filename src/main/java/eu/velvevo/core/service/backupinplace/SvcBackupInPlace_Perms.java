/*
 * Declares the two global permissions the backup-in-place dialog checks under enhanced security:
 * Backup for starting and ending a backup, GetBackupStates for reading session states.
 */
package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.backup.SvcBackup_Perms;

public interface SvcBackupInPlace_Perms {

  IPermission Backup = PermissionMgr.GLOBAL.getOrCreate("dialog.backupInPlace#Backup", SvcBackup_Perms.add_backup, IUser.PERM_APPLY_ON);
  IPermission GetBackupStates = PermissionMgr.GLOBAL.getOrCreate("dialog.backupInPlace#GetBackupStates", SvcBackup_Perms.list_backup, IUser.PERM_APPLY_ON);

}
