package eu.velvevo.orient.recordstruct;

/**
 * Propriétaire de valeurs : un record ou une valeur composée.
 */
public interface IValueOwnerAware {

  /**
   * Record that finally holds the value, reached through the chain of owners.
   */
  IRecordStruct<IValue<?>> getMainRecord();

  /**
   * Évènement d'une valeur possédée ("removeThisValue"...) ; le résultat dépend de l'évènement.
   */
  Object onOwnedValueEvent(String pEvent, IValue<?> pValue, Object pParams);

}
