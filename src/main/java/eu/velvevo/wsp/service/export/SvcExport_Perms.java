/*
 * Global permission that findSrcs checks against each source node when enhanced security is on.
 */
package eu.velvevo.wsp.service.export;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

public interface SvcExport_Perms {

  IPermission Export = PermissionMgr.GLOBAL.getOrCreate("dialog.export#Export", null, "srcNode");

}
