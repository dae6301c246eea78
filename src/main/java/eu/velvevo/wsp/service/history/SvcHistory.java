package eu.velvevo.wsp.service.history;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service de la corbeille et de l'historique des sources d'un atelier (cf. SvcHistoryDialog).
 */
public class SvcHistory extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call creates a new dialog bound to this service.
    return new SvcHistoryDialog(this);
  }

}
