package eu.velvevo.core.service;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.universe.IUniverse;

/**
 * Un service de l'univers, identifié par son code. Cycle de vie : déclaration par son loader, puis
 * initAndLinkSvcs() (résolution des autres services), startSvc(), et stopSvc() à l'arrêt.
 */
public interface IService extends IAdaptable {

  String getSvcCode();

  IUniverse getUniverse();

  /**
   * @return un nouveau dialogue pour une requête sur ce service, ou null si le service n'en propose
   *         pas.
   */
  ISvcDialog newDialog();

  /**
   * @return un nouveau dialogue appelé depuis pFromDialog (par défaut, comme newDialog()).
   */
  default ISvcDialog newDialog(IDialog pFromDialog) {
    // The default ignores pFromDialog; override it when a dialog opened from another one needs
    // that context.
    return newDialog();
  }

  void initAndLinkSvcs();

  void startSvc();

  void stopSvc();

}
