/*
 * Adds to a current-user role view the roles granted to and refused for this user, with the
 * property keys used to request them.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.security.IRolesCurrentUser;

import java.util.Collection;

/**
 * Un user qui porte des rôles, accordés ou refusés.
 */
public interface IUserRolable extends IRolesCurrentUser {

  String PROP_grantedRoles = UserProps.declareUserPropKey("grantedRoles");
  String PROP_refusedRoles = UserProps.declareUserPropKey("refusedRoles");
  String PROP_inheritedRoles = UserProps.declareUserPropKey("inheritedRoles");

  Collection<String> getGrantedRoles();

  Collection<String> getRefusedRoles();

}
