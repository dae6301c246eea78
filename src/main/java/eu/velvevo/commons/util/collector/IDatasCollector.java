package eu.velvevo.commons.util.collector;

/**
 * Collecte des valeurs pour une liste de clés demandées. On parcourt les clés (startIterate puis
 * nextDataKey ou nextUnfilledDataKey) pour les remplir ou les lire.
 */
public interface IDatasCollector {

  /**
   * Oublie les valeurs collectées ; les clés demandées restent.
   */
  void resetDatas();

  /**
   * Restarts the walk over the requested keys at the first one; nextDataKey and
   * nextUnfilledDataKey then move forward from there.
   */
  void startIterate();

  /**
   * @return la clé demandée suivante, ou null à la fin.
   */
  String nextDataKey();

  /**
   * @return la clé demandée suivante qui n'a pas encore de valeur, ou null à la fin.
   */
  String nextUnfilledDataKey();

  Object getData(String pKey);

  /**
   * Une clé qui n'est pas demandée est ignorée.
   */
  void setData(String pKey, Object pValue);

}
