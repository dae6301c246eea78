package eu.velvevo.commons.security;

/**
 * Calcule les rôles du user courant.
 */
public interface IRolesCurrentUser {

  /**
   * Applique à pRoles les rôles propres à cet objet (ajouts puis retraits).
   */
  void overrideRoles(RolesSet pRoles);

  /**
   * @return les rôles hérités, sans ceux propres à cet objet.
   */
  RolesSet getInheritedRoles();

}
