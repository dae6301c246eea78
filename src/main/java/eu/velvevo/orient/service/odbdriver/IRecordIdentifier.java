package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.orient.IDatabase;

/**
 * Résolution d'une forme de référence de record, pour {@link SvcOdbDriver#getRecordByRef}.
 */
public interface IRecordIdentifier {

  /**
   * True if this identifier can resolve references of this form.
   */
  boolean handleRef(String pRefRecord);

  ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) throws Exception;

}
