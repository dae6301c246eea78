package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.ODatabase;

/**
 * Prévenu de la création (et de la suppression) de la base d'un {@link IDbDriver}.
 */
public interface IDbLifeCycleListener {

  /**
   * Called when the driver's first start has just created the database, after the migration
   * versions are recorded.
   */
  void onCreate(ODatabase pDatabase);

  void onDelete(ODatabase pDatabase);

}
