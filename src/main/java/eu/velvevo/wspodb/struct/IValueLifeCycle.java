package eu.velvevo.wspodb.struct;

/**
 * Extension d'une source : l'état de son cycle de vie.
 */
public interface IValueLifeCycle {

  String getLcState();

  long getLcDate();

  String getLcBy();

  /**
   * State, date and author are replaced together.
   */
  void updateLc(String pNewState, long pDate, String pBy, Object... pOptions);

}
