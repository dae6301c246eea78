package eu.velvevo.commons.security;

import eu.velvevo.commons.user.IUser;

import java.util.Collection;
import java.util.HashSet;

/**
 * Un ensemble de rôles.
 */
public class RolesSet extends HashSet<String> {

  private static final long serialVersionUID = 1L;

  public RolesSet() {
  }

  public RolesSet(Collection<String> pRoles) {
    super(pRoles);
  }

  /**
   * @return les rôles de pUser (hérités de ses groupes, puis les siens), vide s'il n'en porte pas.
   */
  public static RolesSet initUserRoles(IUser pUser) {
    // A null user, or one that cannot adapt to IRolesCurrentUser, gets an empty set.
    IRolesCurrentUser vRoles = pUser != null ? pUser.getAdapted(IRolesCurrentUser.class) : null;
    if(vRoles == null)
      return new RolesSet();
    // The inherited set is then changed in place by the user's own additions and removals, so
    // these win over inherited roles.
    RolesSet vResult = vRoles.getInheritedRoles();
    vRoles.overrideRoles(vResult);
    return vResult;
  }

}
