package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Adaptation d'une valeur qui reconstruit ses données dérivées (liens inverses...) pendant un
 * {@link Rebuild}, à chaque étape (voir getCurrentStage).
 */
public interface IRebuildValueAdapter {

  /**
   * Called for each value in both stages. A record is saved only if it is dirty, so changes must
   * go through setDirty.
   */
  void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue);

}
