package eu.velvevo.wsp.service.wspsrc;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.wsp.service.SvcWspBase;

/**
 * Service des sources d'un atelier : lecture, écriture, suppression, copie, déplacement, rôles,
 * champs, collection air et points de publication (cf. SvcWspSrcDialog).
 */
public class SvcWspSrc extends SvcWspBase {

  @Override
  public ISvcDialog newDialog() {
    // Each call creates a new dialog bound to this service.
    return new SvcWspSrcDialog(this);
  }

}
