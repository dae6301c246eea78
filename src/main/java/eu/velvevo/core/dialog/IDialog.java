package eu.velvevo.core.dialog;

import eu.velvevo.core.universe.IUniverse;

/**
 * Un dialogue : une action (cdAction) exécutée dans un univers.
 */
public interface IDialog {

  IUniverse getUniverse();

  String getCdAction();

  void setCdAction(String pCdAction);

  /**
   * Exécute l'action.
   *
   * @return le dialogue qui porte le résultat (souvent this).
   */
  IDialog executeDialog() throws Exception;

  /**
   * @return le contexte du dialogue, null s'il n'en a pas.
   */
  default IContext getContext() {
    // Dialogs without a context keep this default, so callers must expect null.
    return null;
  }

}
