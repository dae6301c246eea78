package com.velvevo.src.feature.rights;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * Droits d'accès au contenu, en masque de bits.
 */
public interface IAccessRightsAspect {

  /**
   * Aspect giving the access rights of a content.
   */
  ISrcAspectDef<IAccessRightsAspect> TYPE = new SrcAspectDef<>(IAccessRightsAspect.class);

  /**
   * The rights as a bit mask.
   */
  int getRights();

}
