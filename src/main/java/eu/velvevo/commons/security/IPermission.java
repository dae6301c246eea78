package eu.velvevo.commons.security;

/**
 * Une permission, identifiée par son code ; elle peut dépendre d'une permission parente.
 */
public interface IPermission {

  /**
   * The code is the key of the permission in a PermissionMgr registry.
   */
  String getCode();

  IPermission getParent();

}
