package eu.velvevo.wspodb.config;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;

/**
 * Permissions of the database layer, applied to a source node like those of the source dialog.
 */
public interface WspOdb_Perms {

  String APPLY_ON = "srcNode";

  /** Écrire sur une source dont l'identifiant est déjà utilisé par une autre couche (brouillon, dérivation). */
  IPermission update_outsideLayer = PermissionMgr.GLOBAL.getOrCreate("wspodb#update_outsideLayer", null, APPLY_ON);

}
