package eu.velvevo.orient;

import eu.velvevo.orient.manager.IStMgr;

import java.util.Collection;

/**
 * Driver d'une base OrientDB : son storage, ses gestionnaires de storage et un pool de bases
 * ouvertes, prêtées à chaque thread le temps d'une session.
 */
public interface IDbDriver {

  /**
   * Name used in this driver's log and error messages.
   */
  String getName();

  String getDbPath();

  /**
   * @return la base ouverte pour ce thread par openThreadLocalDatabase.
   */
  IDatabase getThreadLocalDatabase();

  /**
   * Prête une base à ce thread (démarre le driver si besoin) ; les appels s'imbriquent, chacun
   * fermé par closeThreadLocalDatabase.
   */
  IDatabase openThreadLocalDatabase();

  /**
   * Undoes one openThreadLocalDatabase. Only the outermost close hands the database back, and a
   * close with nothing open does nothing.
   */
  void closeThreadLocalDatabase();

  IStorage getStorage();

  /**
   * @return le gestionnaire de storage de ce nom, ou null.
   */
  IStMgr getManager(String pName);

  Collection<IStMgr> getManagers();

  /**
   * @return true si les sauvegardes à chaud doivent écrire les sommes de contrôle des fichiers.
   */
  boolean isCheckSumDb();

  /**
   * Ferme le storage ; un accès ultérieur le rouvre.
   */
  void close();

  /**
   * Arrêt d'urgence (données corrompues) : ferme le storage.
   */
  void kill();

  /**
   * Listeners are called in registration order.
   */
  void registerDbLifeCycleListener(IDbLifeCycleListener pListener);

  void registerStorageTxListener(IStorageTxListener pListener);

}
