/*
 * Callback that Universe.fireUniverseEvent calls for each event code it was registered under.
 */
package eu.velvevo.core.universe;

public interface IUnivEventListener {

  void onUniverseEvent(String pCodeEvent, Object pFrom, IUniverse pUniverse, Object... pOptions);

}
