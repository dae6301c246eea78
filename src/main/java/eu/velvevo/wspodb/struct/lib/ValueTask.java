package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Extension d'une source qui est une tâche : ses propriétés. Vue d'un brouillon ou d'un atelier
 * dérivé, une tâche reste celle de l'atelier maître (une annotation).
 */
public class ValueTask extends ValueDictionary<IValue<?>> {

  /**
   * The type returned here is the one the framework uses to recognise this dictionary as a task
   * extension.
   */
  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.TASK;
  }

}
