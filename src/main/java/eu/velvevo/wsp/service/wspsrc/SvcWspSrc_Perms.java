/*
 * Declares the sources dialog's seventeen permissions. Each is obtained from PermissionMgr.GLOBAL
 * under a dialog.wspSrc# key and scoped by APPLY_ON.
 */
package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcWspSrc_Perms {

  /**
   * SvcHistory_Perms references this constant, while SvcWspGen_Perms repeats the same literal.
   * Changing the value here therefore moves the history permissions' scope but not the generation
   * ones.
   */
  String APPLY_ON = "srcNode";

  /**
   * Each key is the dialog name, '#', then the permission name, as in dialog.wspSrc#GetSrc.
   */
  IPermission GetSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#GetSrc", null, APPLY_ON);
  IPermission PutSrc = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#PutSrc", null, APPLY_ON);
  IPermission Delete = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Delete", null, APPLY_ON);
  /**
   * Copy is split into _from and _to permissions, and again into _interWsp variants, four in all.
   * Move has only the _from/_to pair.
   */
  IPermission CopyTo_from = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo_from", null, APPLY_ON);
  IPermission CopyTo_to = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo_to", null, APPLY_ON);
  IPermission CopyTo_from_interWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo_from_interWsp", null, APPLY_ON);
  IPermission CopyTo_to_interWsp = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CopyTo_to_interWsp", null, APPLY_ON);
  IPermission MoveTo_from = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveTo_from", null, APPLY_ON);
  IPermission MoveTo_to = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveTo_to", null, APPLY_ON);
  /**
   * Rename has two separate permissions, one for items and one for spaces.
   */
  IPermission Rename_item = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Rename_item", null, APPLY_ON);
  IPermission Rename_space = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Rename_space", null, APPLY_ON);
  IPermission Duplicate = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#Duplicate", null, APPLY_ON);
  IPermission SetSpecifiedRoles = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#SetSpecifiedRoles", null, APPLY_ON);
  IPermission UpdateFields = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#UpdateFields", null, APPLY_ON);
  IPermission CreateAirItem = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#CreateAirItem", null, APPLY_ON);
  IPermission MoveToAir = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#MoveToAir", null, APPLY_ON);
  IPermission UpdateCidEndPoints = PermissionMgr.GLOBAL.getOrCreate("dialog.wspSrc#UpdateCidEndPoints", null, APPLY_ON);

}
