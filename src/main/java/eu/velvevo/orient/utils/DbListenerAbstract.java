/*
 * Gives every ODatabaseListener callback an empty body, so a subclass overrides only the database
 * and transaction events it reacts to and inherits a no-op for the rest.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseListener;

/**
 * ODatabaseListener qui ne fait rien : on surcharge les seuls événements utiles.
 */
public abstract class DbListenerAbstract implements ODatabaseListener {

  @Override
  public void onCreate(ODatabase pDatabase) {}

  @Override
  public void onDelete(ODatabase pDatabase) {}

  @Override
  public void onOpen(ODatabase pDatabase) {}

  @Override
  public void onBeforeTxBegin(ODatabase pDatabase) {}

  @Override
  public void onBeforeTxRollback(ODatabase pDatabase) {}

  @Override
  public void onAfterTxRollback(ODatabase pDatabase) {}

  @Override
  public void onBeforeTxCommit(ODatabase pDatabase) {}

  @Override
  public void onAfterTxCommit(ODatabase pDatabase) {}

  @Override
  public void onClose(ODatabase pDatabase) {}

  @Override
  public boolean onCorruptionRepairDatabase(ODatabase pDatabase, String pReason, String pWhatWillBeFixed) {
    // Answers false to the corruption repair callback; a subclass that needs another answer must
    // override this method.
    return false;
  }

}
