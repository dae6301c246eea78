package eu.velvevo.commons.security;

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

}
