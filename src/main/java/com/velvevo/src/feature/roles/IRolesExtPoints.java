package com.velvevo.src.feature.roles;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;

/**
 * Points d'extension des rôles : les permissions accordées ou refusées à des rôles.
 */
public interface IRolesExtPoints {

  /**
   * @return TRUE si un des rôles a la permission, FALSE si un des rôles la refuse (le refus
   *         l'emporte), null si aucun n'en décide.
   */
  Boolean hasPermission(IPermission pPermission, RolesSet pRoles);

}
