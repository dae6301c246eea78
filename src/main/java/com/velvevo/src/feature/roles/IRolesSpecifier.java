package com.velvevo.src.feature.roles;

import java.util.Collection;

/**
 * Rôles accordés (allowed) et retirés (denied) à des users ou groupes sur une source ; les
 * changements sont enregistrés par saveRolesSpecif().
 */
public interface IRolesSpecifier {

  /**
   * The roles granted to this user or group.
   */
  Collection<String> getAllowedRoles(String pUser);

  Collection<String> getDeniedRoles(String pUser);

  /**
   * @return les users ou groupes qui ont des rôles spécifiés.
   */
  Collection<String> getDeclaredUsers();

  /**
   * @param pRoles null ou vide retire les rôles accordés.
   */
  void setAllowedRoles(String pUser, Collection<String> pRoles);

  /**
   * The roles removed from this user or group.
   */
  void setDeniedRoles(String pUser, Collection<String> pRoles);

  /**
   * Changes made by the setters are recorded only when this is called.
   */
  void saveRolesSpecif();

}
