package eu.velvevo.orient;

import com.orientechnologies.orient.core.tx.OTransaction;

/**
 * Prévenu de la validation des transactions des bases d'un {@link IDbDriver} : avant l'écriture,
 * puis après, sous le verrou exclusif du storage.
 */
public interface IStorageTxListener {

  /**
   * Called before the transaction is written; an exception here stops the commit.
   */
  void onStartStorageCommit(OTransaction pTx);

  void onEndStorageCommit(OTransaction pTx);

}
