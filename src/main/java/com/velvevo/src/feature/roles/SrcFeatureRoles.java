package com.velvevo.src.feature.roles;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.ThreadUser;

/**
 * Rôles spécifiés sur les sources.
 */
public class SrcFeatureRoles {

  public static final ISrcAspectDef<IRolesSpecifier> ROLESSPECIFIER_ASPECT = new SrcAspectDef<>(IRolesSpecifier.class);

  /** Les rôles du user courant sur la source. */
  public static final ISrcAspectDef<IRolesCurrentUser> USERROLES_ASPECT = new SrcAspectDef<>(IRolesCurrentUser.class);

  /** Les permissions des rôles, pour la source. */
  public static final ISrcAspectDef<IRolesExtPoints> EXTPOINTS_ASPECT = new SrcAspectDef<>(IRolesExtPoints.class);

  /**
   * @return les rôles du user courant sur pNode : ceux qu'il hérite, puis ceux spécifiés sur la
   *         source ; les siens seulement si la source n'en calcule pas.
   */
  public static RolesSet getRoles(ISrcNode pNode) {
    IRolesCurrentUser vRoles = pNode.getAspect(USERROLES_ASPECT);
    // Without the aspect, the roles come from the current thread's user alone.
    if(vRoles == null)
      return RolesSet.initUserRoles(ThreadUser.getUser());
    // Inherited roles first; overrideRoles then applies the roles specified on the source to the
    // same set, so this order decides which wins.
    RolesSet vResult = vRoles.getInheritedRoles();
    vRoles.overrideRoles(vResult);
    return vResult;
  }

}
