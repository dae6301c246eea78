package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.db.record.ODatabaseRecordTx;
import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.OClusterPosition;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OVersionFactory;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base ouverte d'un {@link DbDriver}. Elle prévient les valeurs des records avant leur écriture ou
 * leur suppression (onPersist), et place toute sauvegarde ou suppression de record hors transaction
 * dans une transaction validée à la fin de l'opération.
 */
public class Database extends ODatabaseRecordTx implements IDatabase {

  protected final DbDriver fDriver;

  /** Ouvertures imbriquées par le thread qui tient la base. */
  protected int fOpenCount;

  protected final Map<String, IDbManager> fManagers = new HashMap<>();

  /** Records dont les valeurs sont en train d'être prévenues. */
  protected final Set<Object> fInPersist = Collections.newSetFromMap(new IdentityHashMap<>());

  /** Records en cours de suppression dans l'opération courante. */
  protected final Set<ORID> fDeleting = new HashSet<>();

  /**
   * Nesting depth of save and delete calls. endOperation acts only for the outermost one, at depth
   * 1.
   */
  protected int fPersistDepth;

  /** Records retenus par keepRecordInTransaction. */
  protected final Set<Object> fRetainedObjects = Collections.newSetFromMap(new IdentityHashMap<>());

  /** Transaction ouverte par enforceTransaction, à valider en fin d'opération. */
  protected boolean fAutoTx;

  /** Vrai pendant les événements de fin de validation : leurs propres validations n'en produisent pas. */
  protected boolean fInEndCommitEvent;

  public Database(DbDriver pDriver) {
    // The URL carries the normalized absolute path, because storages are registered by path.
    super("local:" + pDriver.getDbAbsolutePath(), RecordStruct.RECORD_TYPE);
    fDriver = pDriver;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <V extends IValue<?>> IRecordStruct<V> newRecord(String pCluster) {
    // A negative id means no cluster has that name.
    int vClusterId = getClusterIdByName(pCluster);
    if(vClusterId < 0)
      throw new ScException("Cluster unknown : " + pCluster);
    RecordStruct<V> vRecord = new RecordStruct<>();
    // An invalid position makes the record new, so its first save creates it.
    vRecord.setIdentity(vClusterId, OClusterPosition.INVALID_POSITION);
    return vRecord;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <V> V loadValue(ORID pRid) {
    ORecordInternal<?> vRecord = load(pRid);
    // A missing record, or one that is not an IRecordStruct, gives null.
    return vRecord instanceof IRecordStruct ? (V) ((IRecordStruct<?>) vRecord).getValue() : null;
  }

  @Override
  public boolean isInTransaction() {
    return getTransaction().isActive();
  }

  @Override
  public void enforceTransaction() {
    if(!isInTransaction()) {
      begin();
      // fAutoTx is set only when this call began the transaction. A transaction begun by the
      // caller is never committed or rolled back by endOperation.
      fAutoTx = true;
    }
  }

  @Override
  public void keepRecordInTransaction(IRecordStruct<?> pRecord) {
    // Only dirty records that are not being notified and are not yet in the transaction are saved.
    // Each record enters once, and onPersist is not re-entered.
    if(isInTransaction() && pRecord.isDirty() && !fInPersist.contains(pRecord) && getTransaction().getRecordEntry(pRecord.getIdentity()) == null) {
      // The record stays strongly held here until commit clears the set.
      fRetainedObjects.add(pRecord);
      save(pRecord);
    }
  }

  @Override
  public Collection<Object> getRetainedObjects() {
    return fRetainedObjects;
  }

  /**
   * Un record nouveau reçoit la position d'un record sans valeur créé aussitôt dans le storage ; son
   * écriture (dans la transaction s'il y en a une) le remplacera.
   */
  @Override
  public ORID enforceRid(IRecordStruct<?> pRecord) {
    ORecordId vRid = (ORecordId) pRecord.getIdentity();
    if(!vRid.isNew())
      return vRid;
    // A copy is taken before setIdentity changes the id, so the transaction can map the temporary
    // id to the real one.
    ORID vOldRid = vRid.copy();
    // A record with no cluster goes to the default cluster.
    int vClusterId = vRid.clusterId >= 0 ? vRid.clusterId : getDefaultClusterId();
    ORecordVersion vVersion = OVersionFactory.instance().createVersion();
    // The empty placeholder is written to the storage directly, outside any transaction.
    OPhysicalPosition vPos = getStorage().createRecord(getDataSegmentIdByName(null), new ORecordId(vClusterId), new RecordStruct<>().toStream(), vVersion, pRecord.getRecordType(), 0, null).getResult();
    pRecord.setIdentity(vClusterId, vPos.clusterPosition);
    pRecord.getRecordVersion().copyFrom(vPos.recordVersion);
    // Only records added inside a transaction carry a temporary id.
    if(isInTransaction() && vOldRid.isTemporary())
      getTransaction().updateIdentityAfterCommit(vOldRid, pRecord.getIdentity());
    return pRecord.getIdentity();
  }

  @Override
  public IDbManager getManager(String pName) {
    // One IDbManager per name for each database, created on first request from the driver's
    // storage manager. Unknown names return null and are not cached.
    IDbManager vManager = fManagers.get(pName);
    if(vManager == null) {
      IStMgr vStMgr = fDriver.getManager(pName);
      if(vStMgr == null)
        return null;
      vManager = vStMgr.createDbManager(this);
      fManagers.put(pName, vManager);
    }
    return vManager;
  }

  @Override
  public IDbManager getManagerIfExist(String pName) {
    return fManagers.get(pName);
  }

  /**
   * La validation effective d'une transaction est encadrée par les événements de storage du driver
   * (IStorageTxListener), celui de fin sous le verrou exclusif du storage.
   */
  @Override
  public ODatabaseRecord commit(boolean pForce) {
    OTransaction vTx = getTransaction();
    // Inactive transactions, nested commits without force and commits made during end events skip
    // the storage events.
    if(fInEndCommitEvent || !vTx.isActive() || (vTx.amountOfNestedTxs() > 1 && !pForce))
      return super.commit(pForce);
    fDriver.fireStorageCommit(vTx, false);
    super.commit(pForce);
    // Retained records are released once the transaction is written.
    fRetainedObjects.clear();
    // Les sauvegardes des événements de fin sont des opérations de premier niveau, validées à leur fin.
    int vPersistDepth = fPersistDepth;
    fPersistDepth = 0;
    fInEndCommitEvent = true;
    try {
      getStorage().callInLock(() -> {
        fDriver.fireStorageCommit(vTx, true);
        return null;
      }, true);
    } finally {
      // Restored even when a listener throws, so later commits fire their events again.
      fInEndCommitEvent = false;
      fPersistDepth = vPersistDepth;
    }
    return this;
  }

  /**
   * Un record en cours de suppression dans l'opération n'est pas sauvé.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends ORecordInternal<?>> RET save(ORecordInternal<?> pRecord, String pClusterName, OPERATION_MODE pMode, boolean pForceCreate, ORecordCallback<? extends Number> pRecordCreatedCallback, ORecordCallback<ORecordVersion> pRecordUpdatedCallback) {
    if(pRecord instanceof IRecordStruct) {
      if(fDeleting.contains(pRecord.getIdentity()))
        return (RET) pRecord;
      // Only IRecordStruct records are forced into a transaction. Other records are saved as
      // OrientDB saves them.
      enforceTransaction();
    }
    fPersistDepth++;
    try {
      RET vResult = super.save(pRecord, pClusterName, pMode, pForceCreate, pRecordCreatedCallback, pRecordUpdatedCallback);
      // The depth still counts this call here, which is why endOperation compares it with 1.
      endOperation(true);
      return vResult;
    } catch(RuntimeException e) {
      // On failure, the transaction opened by enforceTransaction is rolled back before the
      // exception is rethrown.
      endOperation(false);
      throw e;
    } finally {
      fPersistDepth--;
    }
  }

  @Override
  public ODatabaseRecord delete(ORecordInternal<?> pRecord) {
    return delete(pRecord, OPERATION_MODE.SYNCHRONOUS);
  }

  /**
   * Un record déjà en cours de suppression dans l'opération n'est pas supprimé une seconde fois.
   */
  @Override
  public ODatabaseRecord delete(ORecordInternal<?> pRecord, OPERATION_MODE pMode) {
    if(pRecord instanceof IRecordStruct)
      enforceTransaction();
    // A copy is stored so later changes to the record's id object cannot alter the set entry. A
    // record reached again while its deletion is running returns at once.
    if(!fDeleting.add(pRecord.getIdentity().copy()))
      return this;
    fPersistDepth++;
    try {
      super.delete(pRecord, pMode);
      endOperation(true);
      return this;
    } catch(RuntimeException e) {
      endOperation(false);
      throw e;
    } finally {
      fPersistDepth--;
    }
  }

  /**
   * En fin d'opération de premier niveau : validation (ou annulation) de la transaction ouverte par
   * enforceTransaction.
   */
  protected void endOperation(boolean pOk) {
    if(fPersistDepth > 1)
      return;
    // Cleared at the end of every top-level save or delete, whether it succeeded or failed.
    fDeleting.clear();
    if(fAutoTx) {
      // Reset before commit or rollback, so saves made during them open and end their own
      // transaction.
      fAutoTx = false;
      if(pOk)
        commit();
      else
        rollback();
    }
  }

  @Override
  public ORecordHook.RESULT callbackHooks(ORecordHook.TYPE pType, OIdentifiable pId) {
    if(pId instanceof RecordStruct) {
      // Hook types other than the three before-events give no event.
      IValue.PersistEvent vEvent = pType == ORecordHook.TYPE.BEFORE_CREATE ? IValue.PersistEvent.beforeCreate : pType == ORecordHook.TYPE.BEFORE_UPDATE ? IValue.PersistEvent.beforeUpdate : pType == ORecordHook.TYPE.BEFORE_DELETE ? IValue.PersistEvent.beforeDelete : null;
      // The identity set refuses a record that is already being notified, so onPersist never runs
      // twice at once for the same record.
      if(vEvent != null && fInPersist.add(pId)) {
        try {
          ((RecordStruct<?>) pId).onPersist(vEvent);
        } finally {
          fInPersist.remove(pId);
        }
      }
    }
    // OrientDB's hooks always run after onPersist.
    return super.callbackHooks(pType, pId);
  }

}
