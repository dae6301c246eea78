/*
 * Wraps a database driver as a service and resolves record reference strings, trying the
 * registered identifiers first and falling back to a record id. Thread sessions open and close the
 * driver's thread-local database, and stopping the service closes the driver. For in-place backups
 * it runs two steps: the first freezes storage writes, flushes and locks the blob manager and may
 * write checksums; the second releases storage, unlocks blob deletion and deletes those checksums.
 */
package eu.velvevo.orient.service.odbdriver;

import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.IThreadSession;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;
import eu.velvevo.orient.tools.dump.DbFiles;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Service exposant un driver de base.
 * <br />La résolution d'une référence de record passe d'abord par les {@link IRecordIdentifier} enregistrés,
 * puis par un {@link ORecordId}.
 */
public class SvcOdbDriver extends SvcBase implements ISvcDbDriver, IThreadSession, IBackupInPlaceNode {

  /**
   * Le driver connecté
   */
  protected IDbDriver fDriver;
  /**
   * Identifiers a mettre à disposition si besoin
   */
  protected List<IRecordIdentifier> fRecIdentifiers = new ArrayList<IRecordIdentifier>();


  /**
   * The identifier list starts empty. It is filled by callers through the mutable list that
   * getRecIdentifiers returns.
   */
  public SvcOdbDriver(IDbDriver pDriver) {
    fDriver = pDriver;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // Only the in-place backup role is exposed through adaptation.
    if(pInterface == IBackupInPlaceNode.class) return (T) this;
    else return null;
  }

  @Override
  public IDbDriver getDbDriver() {
    return fDriver;
  }

  @Override
  public ORecordInternal<?> getRecordByRef(String pRefRecord, IDatabase pDb) {
    // Identifiers are tried in list order. The first one that accepts the ref decides the result,
    // even when that result is null. If it throws, the exception goes to LogMgr and the next
    // identifier is tried.
    for(IRecordIdentifier vRecIdentif : fRecIdentifiers) {
      if(vRecIdentif.handleRef(pRefRecord)) {
        try {
          return vRecIdentif.getRecordByRef(pRefRecord, pDb);
        } catch (Exception e) {
          LogMgr.removeException(e);
        }
      }
    }
    ORecordInternal<?> vRec = null;
    // Falls back to a record id only when a ':' appears after the first character. For example,
    // "#12:5" has its colon at index 3 and is loaded, while "abc" gives null. A failing load also
    // gives null.
    if(pRefRecord.indexOf(':')>0) {
      try {
        vRec = (ORecordInternal<?>) pDb.load(new ORecordId(pRefRecord));
      } catch (Exception e) {
        LogMgr.removeException(e);
      }
    }
    return vRec;
  }

  @Override
  public ISvcDialog newDialog() {
    // No dialog is offered for this service.
    return null;
  }

  @Override
  public void stopSvc() {
   fDriver.close();
  }

  @Override
  public void startThreadSession() {
    fDriver.openThreadLocalDatabase();
  }

  @Override
  public void endThreadSession() {
   fDriver.closeThreadLocalDatabase();
  }

  public List<IRecordIdentifier> getRecIdentifiers() {
    return fRecIdentifiers;
  }

  @Override
  public void execBackupInPlace(IBackupInPlaceNode.EBackupInPlaceStep pStep, IBackupInPlaceNode.IBackupInPlaceContext pContext, IBackupNode.IBackupCallback pCallback) {
    switch (pStep) {
      case lockAndSynchDatas :
        // Gel des écritures
        IDbDriver vDbDriver = getDbDriver();
        // Writes are frozen before the blob metadata is flushed and checksums are computed, so
        // both reflect a stable storage state.
        vDbDriver.getStorage().freeze(false);
        // Gel du blobStMgr
        BlobStMgr vBlobStMgr = (BlobStMgr) getDbDriver().getManager("blobManager");
        // The blob manager is optional. Without it nothing is flushed or locked, and the checksum
        // call receives null instead of a folder list.
        if(vBlobStMgr != null){
          vBlobStMgr.flushMetas();
          vBlobStMgr.lockDeleteBlobs();
        }
        // Génération des checksum db
        if(vDbDriver.isCheckSumDb()) {
          Path vDbRoot = Paths.get(((OStorageLocal)vDbDriver.getStorage()).getStoragePath());
          DbFiles.saveDbCheckSum(vDbRoot, vBlobStMgr != null ? vBlobStMgr.getBlobProvider().listRootFolders(null, IBlobProvider.ERootFolderUsage.checkSumDb) : null);
        }
        // stepDone is reached only after all work succeeds. An exception earlier in the step skips
        // it.
        pCallback.stepDone(this);
      break;
      case unlockDatas:
        // Dégel des écritures
        vDbDriver = getDbDriver();
        vDbDriver.getStorage().release();
        // Dégel du blobStMgr
        vBlobStMgr = (BlobStMgr) getDbDriver().getManager("blobManager");
        if(vBlobStMgr != null){
          vBlobStMgr.unlockDeleteBlobs();
        }
        // Suppression des checksum db
        if(vDbDriver.isCheckSumDb()) {
          // The checksum files written during the lock step are removed once writes resume.
          Path vDbRoot = Paths.get(((OStorageLocal)vDbDriver.getStorage()).getStoragePath());
          DbFiles.deleteDbCheckSum(vDbRoot, vBlobStMgr != null ? vBlobStMgr.getBlobProvider().listRootFolders(null, IBlobProvider.ERootFolderUsage.checkSumDb) : null);
        }
        pCallback.stepDone(this);
      break;
      default :
        // Only the two steps above are supported.
        throw new ScException("Step unknown : " + pStep); //$NON-NLS-1$
    }
  }

}
