package eu.velvevo.orient;

import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.Collection;

/**
 * Une base ouverte d'un {@link IDbDriver}, dont les records sont des {@link IRecordStruct}. Un
 * record sauvé ou supprimé hors transaction l'est dans une transaction propre.
 */
public interface IDatabase extends ODatabaseRecord {

  <V extends IValue<?>> IRecordStruct<V> newRecord(String pCluster);

  /**
   * @return la valeur du record, null s'il n'existe pas.
   */
  <V> V loadValue(ORID pRid);

  /**
   * True when a transaction is open, whether opened explicitly or by enforceTransaction. Saves and
   * deletes then join it instead of using a transaction of their own.
   */
  boolean isInTransaction();

  /**
   * Ouvre une transaction si aucune ne l'est ; elle est validée à la fin de la sauvegarde ou de la
   * suppression en cours.
   */
  void enforceTransaction();

  /**
   * Inscrit le record (modifié) dans la transaction courante s'il n'y est pas encore.
   */
  void keepRecordInTransaction(IRecordStruct<?> pRecord);

  /**
   * @return les records retenus par keepRecordInTransaction jusqu'à la validation de la transaction.
   */
  Collection<Object> getRetainedObjects();

  /**
   * Attribue dès maintenant un identifiant définitif au record s'il est nouveau.
   */
  ORID enforceRid(IRecordStruct<?> pRecord);

  /**
   * @return le gestionnaire de cette base créé par le gestionnaire de storage de ce nom, ou null.
   */
  IDbManager getManager(String pName);

  /**
   * @return le gestionnaire de cette base de ce nom s'il est déjà créé, sinon null.
   */
  IDbManager getManagerIfExist(String pName);

}
