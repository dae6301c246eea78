/*
 * Declares the four global permissions guarding the admin-user dialog: list_users covers Display,
 * DisplaySet and List, and the others guard Create, Update and Drop.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.user.IUser;

public interface SvcAdminUser_Perms {

  /**
   * Each is created when the interface is first initialised.
   */
  IPermission list_users = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#list_users", null, IUser.PERM_APPLY_ON);
  IPermission create_user = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#create_user", null, IUser.PERM_APPLY_ON);
  IPermission update_user = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#update_user", null, IUser.PERM_APPLY_ON);
  IPermission delete_user = PermissionMgr.GLOBAL.getOrCreate("dialog.adminUser#delete_user", null, IUser.PERM_APPLY_ON);

}
