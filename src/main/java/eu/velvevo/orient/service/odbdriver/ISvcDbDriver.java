package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;

/**
 * Service qui expose un driver de base.
 */
public interface ISvcDbDriver {

  /**
   * The driver this service exposes.
   */
  IDbDriver getDbDriver();

  /**
   * @return le record désigné par la référence, null s'il n'est pas trouvé.
   */
  ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb);

}
