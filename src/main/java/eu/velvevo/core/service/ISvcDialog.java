package eu.velvevo.core.service;

import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;

/**
 * Le dialogue d'un service : il porte les paramètres d'une requête et son résultat.
 */
public interface ISvcDialog extends IDialog {

  /**
   * Subclasses narrow the return type to their own service class.
   */
  IService getService();

  /**
   * @param pDeclaredInExecFrame le lecteur de paramètres déclaré par le cadre d'exécution, ou null.
   * @return l'objet qui remplit les paramètres du dialogue depuis la requête, ou null.
   */
  Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

  /**
   * @param pDeclaredInExecFrame l'émetteur déclaré par le cadre d'exécution, ou null.
   * @return l'objet qui envoie le résultat du dialogue, ou null.
   */
  Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame);

}
