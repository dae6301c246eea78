package eu.velvevo.transform.od;

/**
 * Réglages communs des transformations de documents OpenDocument par LibreOffice.
 */
public class TfmOpenDocument {

  /**
   * Attente après le chargement d'un document, en millisecondes par kilo-octet du fichier source
   * (0 : pas d'attente).
   */
  public static long sOoLoadWaitFactor = 0;

}
