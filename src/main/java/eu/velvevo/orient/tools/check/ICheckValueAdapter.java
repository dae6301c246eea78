package eu.velvevo.orient.tools.check;

import eu.velvevo.orient.recordstruct.IValue;

/**
 * Adaptation d'une valeur qui vérifie sa cohérence (liens...) pendant un {@link CheckDb}.
 */
public interface ICheckValueAdapter {

  /**
   * Ajoute à pResults une ligne par anomalie.
   */
  void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults);

}
