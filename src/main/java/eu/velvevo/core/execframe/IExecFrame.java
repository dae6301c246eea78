package eu.velvevo.core.execframe;

import eu.velvevo.core.universe.IUniverse;

/**
 * Un cadre d'exécution : le point d'entrée (servlet...) par lequel les requêtes atteignent les
 * dialogues des services d'un univers.
 */
public interface IExecFrame {

  /**
   * ExecFrameHttpServlet returns its servlet name here.
   */
  String getExecFrameCode();

  IUniverse getUniverse();

}
