package com.velvevo.src.feature.lifecycle;

import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

/**
 * État du cycle de vie d'une source : son code, sa date et son auteur.
 */
public interface ILifeCycleAspect {

  /**
   * Aspect holding the lifecycle state, its date and its author.
   */
  ISrcAspectDef<ILifeCycleAspect> TYPE = new SrcAspectDef<>(ILifeCycleAspect.class);

  /**
   * @return l'état, "" si la source n'en a pas.
   */
  String getLcState();

  /**
   * @return la date de l'état, -1 si la source n'en a pas.
   */
  long getLcDate();

  String getLcBy();

  /**
   * Changes state, date and author in one call.
   */
  void updateLc(String pNewState, long pDate, String pBy, Object... pOptions);

}
