/*
 * Declares the generation dialog's two permissions, each obtained from PermissionMgr.GLOBAL with
 * the scope string srcNode.
 */
package eu.velvevo.wsp.service.gen;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcWspGen_Perms {

  IPermission InfoGen = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#InfoGen", null, "srcNode");
  IPermission Generate = PermissionMgr.GLOBAL.getOrCreate("dialog.wspGen#Generate", null, "srcNode");

}
