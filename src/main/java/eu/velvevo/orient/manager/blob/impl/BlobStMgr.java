/*
 * Manages the files that hold blob contents for a database driver: it picks a blob provider,
 * opens, measures and deletes blobs through it, and notifies registered listeners of additions and
 * deletions. Deletions usually go through four rotating trash lists that a shared scheduled task
 * empties one at a time, so a queued path can still be withdrawn for a few cycles. The manager is
 * initialised under its own lock, either when the driver starts or when a per-database manager is
 * first created. Initialising starts the provider, checks its data and schedules the trash task.
 * Closing the driver cancels that task, deletes every queued path and closes the provider, while
 * storage commits are forwarded to the per-database manager.
 */
package eu.velvevo.orient.manager.blob.impl;

import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.log.TraceMgr;
import eu.velvevo.commons.log.TracePoint;
import eu.velvevo.commons.util.collections.SecuredBag;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.blob.IBlobStMgr;
import eu.velvevo.orient.manager.blob.provider.BlobProvider;
import eu.velvevo.orient.manager.blob.provider.BlobProviderOld;
import eu.velvevo.orient.manager.blob.provider.BlobProviderSet;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;
import eu.velvevo.orient.manager.index.impl.IndexStMgrAbstract;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;
import eu.velvevo.orient.recordstruct.types.TypesTree;
import eu.velvevo.orient.tools.dump.DbFiles;
import eu.velvevo.orient.tools.rebuild.IRebuildManagerAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own trash task: run() is the Runnable handed to the shared executor in initManager.
 */
public class BlobStMgr extends IndexStMgrAbstract<BlobIndexKey, BlobIndexValue> implements IBlobStMgr, IDbLifeCycleListener, IStorageTxListener, IRebuildManagerAdapter, Runnable {
  /**
   * Debug messages for each planned, withdrawn and performed blob deletion are published only when
   * this trace point is enabled.
   */
  public static TracePoint sTraceTrashBlobs = TraceMgr.register(BlobStMgr.class.getName() + ".trashBlobs");
  /**
   * Nombre de secondes entre deux analyses de la liste des BLOBs à supprimer.
   */
  public static long sTrashCycleDelayInSec = 30;

  /**
   * One single-threaded executor is shared by every instance, so the trash cycles of several
   * managers run one after another; its daemon threads do not keep the JVM alive.
   */
  protected static ScheduledExecutorService sTrashExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
    public java.lang.Thread newThread(Runnable pRunnable) {
      Thread vThread = new Thread(pRunnable, "BlobStMgrAsynchDelete");
      if (!vThread.isDaemon()) {
        vThread.setDaemon(true);
      }
      return vThread;
    }
  });

  /** Provider de BLOBs */
  protected IBlobProvider fProvider;

  /**
   * Liste des BLOBs à supprimer en arrière plan. La méthode {@link #trashBlob(String)} permet de rajouter un BLOB à cette liste. La {@link #trashAll()}
   * permet de forcer l'effacement de la liste. Cette liste est cyclique afin de permettre d'accéder à la liste courante sans la recréer puis la décaler.
   */
  protected ArrayList<String>[] fFilesToTrash;

  /** Indice de la liste active dans {@link #fFilesToTrash} */
  protected int fCurrentFilesToTrash;

  /**
   * When true, trashBlobNow queues instead of deleting and run skips the whole cycle without
   * rotating. It is volatile because the lock and unlock setters are not synchronized.
   */
  protected volatile boolean fDeleteBlobsLocked = false;

  /** Utilisé afin de savoir si le manager est correctement initialisé */
  protected ScheduledFuture<?> fTrashFuture;

  protected SecuredBag<IBlobStMgrListener> fBlobListeners = new SecuredBag<IBlobStMgrListener>();

  public BlobStMgr(IDbDriver pDbDriver) {
    super("blobManager", pDbDriver, "blobManager");
    setStructTree(TypesTree.TREE_BLOBS);
    // With four lists, a path queued in the active list is deleted by run only when the rotation
    // comes back to it. That is between three and four cycle delays later, or 90 to 120 seconds
    // with the default of 30.
    fFilesToTrash = new ArrayList[4];
    for (int i = 0; i < fFilesToTrash.length; i++) {
      fFilesToTrash[i] = new ArrayList<String>();
    }
    fCurrentFilesToTrash = 0;
    fDbDriver.registerDbLifeCycleListener(this);
    fDbDriver.registerStorageTxListener(this);
  }

  /* Création du BlobDbMgr par le BlobStMgr */
  @Override
  public synchronized IDbManager createDbManager(IDatabase pDb) {
    // The first per-database manager triggers initialisation if the driver start has not already
    // done it; once the trash task is scheduled the call does nothing.
    initManager();
    return new BlobDbMgr(this, pDb);
  }

  /**
   * Fourni le fichier correspondant à un chemin donné
   * 
   * @param pPath Le chemin du BLOB
   * @return Le fichier dans le répertoire des BLOBs
   */
  protected File getFile(String pPath) {
    // Returns null when the provider resolves no file for the path.
    Path vP = fProvider.getBlob(pPath);
    return vP != null ? vP.toFile() : null;
  }

  /**
   * L'inputStream du fichier correspondant au chemin donné
   * 
   * @param pBlobPath Le chemin du BLOB
   * @return L'InputStream sur le BLOB, ou null si aucun fichier n'est fourni
   * @throws IOException
   */
  protected InputStream getInputStream(String pBlobPath) throws IOException {
    File vFile = getFile(pBlobPath);
    if (vFile == null) {
      return null; 
    }
    boolean vRetry = false;
    while(true) {
      try {
        return new FileInputStream(vFile);
      } catch (FileNotFoundException e) {
        // There is only one retry. On a first "Too many open files" failure, a garbage collection
        // is requested so unreachable streams can release their descriptors, and after a 500 ms
        // pause the open is tried again. Any other failure, or a second one, is rethrown.
        if (!vRetry && e.getMessage().endsWith(" (Too many open files)")) {
          System.gc();
          try {Thread.sleep(500);} catch (Exception e1) {}
          LogMgr.publishException(e, "GC launched to cleanup opened files.", LogType.Warning);
          vRetry = true;
        } else {
          throw e;
        }
      }
    }
  }

  protected long getLength(String pBlobPath) {
    try {
      Path vP = fProvider.getBlob(pBlobPath);
      // A path the provider does not resolve counts as length 0; I/O errors such as a missing file
      // are rethrown unchecked through TunneledException.
      return vP != null ? Files.size(vP) : 0;
    } catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  @Override
  public void onCreate(ODatabase pDatabase) {
  }

  @Override
  public synchronized void onDelete(ODatabase pDatabase) {
    // Stops the trash task and deletes the queued paths through the provider before the provider
    // removes its storage.
    onBeforeCloseDriver();
    getBlobProvider().deleteProvider();
  }

  @Override
  public synchronized void onAfterStartDriver() {
    super.onAfterStartDriver();
    initManager();
  }

  @Override
  public synchronized void onBeforeCloseDriver() {
    super.onBeforeCloseDriver();
    if (fTrashFuture != null) {
      // cancel(false) lets a cycle that is already running finish. Clearing the future marks the
      // manager as not initialised, so setProvider and initManager work again. The trashAll call
      // that follows ignores the delete lock.
      fTrashFuture.cancel(false);
      fTrashFuture = null;
    }
    // The trashed blobs are deleted through the provider, so before it is closed.
    trashAll();
    // The provider is closed only if one was built; nothing here builds one.
    if (fProvider != null) {
      fProvider.closeProvider();
    }
  }

  @Override
  public void onStartStorageCommit(OTransaction pTx) {
  }

  @Override
  public void onEndStorageCommit(OTransaction pTx) {
    IDatabase vDb = (IDatabase) pTx.getDatabase();
    BlobDbMgr vDbMgr = (BlobDbMgr) vDb.getManagerIfExist(getName());
    // When the database has no manager under this name, the commit is ignored.
    if (vDbMgr != null) {
      vDbMgr.onTxCommit();
    }
  }

  @Override
  public synchronized IBlobProvider getBlobProvider() {
    // The provider is built lazily from the driver's database path, unless setProvider supplied
    // one first.
    if (fProvider == null) {
      buildDefaultBlobProvider();
    }
    return fProvider;
  }

  /**
   * L'index est vidé avant le parcours des valeurs, qui y comptent à nouveau leurs blobs.
   */
  @Override
  public void rebuildManager(Rebuild pRebuildProcess, IDbManager pManager) {
    // Every other stage is ignored. The main record is saved right after clearing, so the emptied
    // index is persisted before the values are walked.
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      getValueTree().getPojo().clear();
      getValueTree().getMainRecord().save();
    }
  }

  public boolean isCheckOnlyDigestOnDedupe() {
    return true;
  }

  public boolean isCheckIntegrity() {
    return true;
  }

  public void lockDeleteBlobs() {
    fDeleteBlobsLocked = true;
  }

  public void unlockDeleteBlobs() {
    fDeleteBlobsLocked = false;
  }

  public boolean isDeleteBlobsLocked() {
    return fDeleteBlobsLocked;
  }

  public synchronized void setProvider(IBlobProvider pProvider) {
    // Once the trash task is scheduled, the provider can no longer be swapped; before that, a
    // provider set here replaces any default one built by getBlobProvider.
    if (isInited()) {
      throw new ScException("BlobMgr already initied");
    }
    fProvider = pProvider;
  }

  public void addBlobListener(IBlobStMgrListener pListener) {
    fBlobListeners.add(pListener);
  }

  public boolean removeBlobListener(IBlobStMgrListener pListener) {
    return fBlobListeners.remove(pListener);
  }

  protected void dispatchAddBlob(File pBlob) {
    // A failing listener is only logged, so the remaining listeners are still notified;
    // dispatchDeleteBlob follows the same rule.
    for (IBlobStMgrListener vListener : fBlobListeners.asFrozenList()) {
      try {
        vListener.onAddBlob(pBlob);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  protected void dispatchDeleteBlob(File pBlob) {
    for (IBlobStMgrListener vListener : fBlobListeners.asFrozenList()) {
      try {
        vListener.onDeleteBlob(pBlob);
      } catch (Exception e) {
        LogMgr.publishException(e);
      }
    }
  }

  public synchronized void flushMetas() {
    // Does nothing before a provider exists; unlike getBlobProvider, it never builds one.
    if (fProvider != null) {
      fProvider.forceSynch();
    }
  }

  protected void dedupeBlobs(String pPathToRemove, String pPathToKeep) {
    // The duplicate is removed at once, or queued if deletes are locked; the kept path is not
    // touched here.
    trashBlobNow(pPathToRemove);
  }

  protected void dedupeBlobs(byte[] pContent, int pContentLength, String pPathToKeep) {
  }

  protected synchronized void trashBlob(String pBlobPath) {
    if (sTraceTrashBlobs.isEnabled()) {
      sTraceTrashBlobs.publishDebug("Trash blob planned : " + pBlobPath);
    }
    // The path goes into the active list, so run deletes it only after a full rotation, and
    // untrashBlob can withdraw it until then. The same path can be queued more than once.
    fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
  }

  /**
   * Effacement immédiat du blob sauf si {@link #lockDeleteBlobs()} est actif, auquel cas le blob est ajouté à la trashlist.
   * 
   * @param pBlobPath
   */
  protected synchronized void trashBlobNow(String pBlobPath) {
    if (fDeleteBlobsLocked) {
      if (sTraceTrashBlobs.isEnabled()) {
        sTraceTrashBlobs.publishDebug("Trash blob planned (deleteBlobsLocked) : " + pBlobPath);
      }
      fFilesToTrash[fCurrentFilesToTrash].add(pBlobPath);
    } else {
      if (sTraceTrashBlobs.isEnabled()) {
        sTraceTrashBlobs.publishDebug("Trash blob now : " + pBlobPath);
      }
      xDeleteBlob(pBlobPath);
    }
  }

  protected synchronized void untrashBlob(String pPath) {
    for (List<String> vList : fFilesToTrash) {
      // Every list is searched because the path may have been queued during an earlier cycle;
      // List.remove drops only one occurrence per list.
      if (vList.remove(pPath)) {
        if (sTraceTrashBlobs.isEnabled()) {
          sTraceTrashBlobs.publishDebug("Untrash blob : " + pPath);
        }
      }
    }
  }

  protected void trashAll() {
    // Callers must hold the monitor, as onBeforeCloseDriver does.
    assert Thread.holdsLock(this);
    for (int i = 0; i < fFilesToTrash.length; i++) {
      List<String> vList = fFilesToTrash[i];
      for(String vPath : vList) {
        xDeleteBlob(vPath);
      }
      if (sTraceTrashBlobs.isEnabled()) {
        sTraceTrashBlobs.publishDebug("Trash all blobs : delete files :\n" + vList);
      }
      // A list that grew past 64 entries is replaced rather than cleared, so that its large
      // backing array is released.
      if (vList.size() > 64) {
        vList = fFilesToTrash[i] = new ArrayList<String>();
      } else {
        vList.clear();
      }
    }
  }

  @Override
  public synchronized void run() {
    try {
      // While deletes are locked, the cycle is skipped and the active index does not move, so
      // queued paths keep their place.
      if (fDeleteBlobsLocked) {
        return;
      }
      // Calcul de la liste à vider, différente de la liste active.
      int vListToCleanup = fCurrentFilesToTrash == fFilesToTrash.length - 1 ? 0 : fCurrentFilesToTrash + 1;
      // For example, with the active index at 3 the list to clean is 0. After its paths are
      // deleted, list 0 becomes active, so the lists are filled in the order 0, 1, 2, 3, 0.
      if (fFilesToTrash[vListToCleanup].size() > 0) {
        for(String vPath : fFilesToTrash[vListToCleanup]) {
          xDeleteBlob(vPath);
        }
        if (sTraceTrashBlobs.isEnabled()) {
          sTraceTrashBlobs.publishDebug("Trash blobs : delete files :\n" + fFilesToTrash[vListToCleanup]);
        }
        if (fFilesToTrash[vListToCleanup].size() > 64) {
          fFilesToTrash[vListToCleanup] = new ArrayList<String>();
        } else {
          fFilesToTrash[vListToCleanup].clear();
        }
      }
      fCurrentFilesToTrash = vListToCleanup;
    } catch (Throwable e) {
      LogMgr.publishException(e);
    }
  }

  protected void xDeleteBlob(String pBlobPath) {
    File vFile = getFile(pBlobPath);
    // Listeners are told before the file is removed; a failed delete is only logged and the path
    // is not queued again. The provider deletes it, so its pool count follows.
    dispatchDeleteBlob(vFile);
    if (!fProvider.deleteBlobPath(pBlobPath)) {
      LogMgr.publishTrace("Blob not deleted : " + vFile, LogType.Warning);
    }
  }

  protected void initManager() {
    // The scheduled future doubles as the initialised flag. It is set only after the provider has
    // started and the integrity check has passed, so a failed check leaves the manager
    // uninitialised.
    assert Thread.holdsLock(this);
    if (isInited()) {
      return;
    }
    getBlobProvider().startProvider(this);
    checkDatasIntegrity();
    // The first cycle runs one delay after initialisation, and each later cycle starts a full
    // delay after the previous one ends.
    fTrashFuture = sTrashExecutor.scheduleWithFixedDelay(this, sTrashCycleDelayInSec, sTrashCycleDelayInSec, TimeUnit.SECONDS);
  }

  protected boolean isInited() {
    return fTrashFuture != null;
  }

  protected void checkDatasIntegrity() {
    if (isCheckIntegrity()) {
      ArrayList<LogMsg> vLogs = new ArrayList<LogMsg>();
      LogType vResult = fProvider.checkDatasIntegrity(vLogs);
      // A null result means there is nothing to report; any other level publishes the collected
      // messages, and only FatalError stops startup.
      if (vResult != null) {
        for (LogMsg vLogMsg : vLogs) {
          LogMgr.publishMessage(vLogMsg);
        }
        // For a FatalError result the driver is killed and an exception thrown, so startup does
        // not continue.
        if (vResult == LogType.FatalError) {
          LogMgr.publishException("Blobs corrupted : db will stop", LogType.FatalError);
          try {
            // A failing kill is only logged, and the exception below is still thrown.
            fDbDriver.kill();
          } catch (Exception e) {
            LogMgr.publishException(e);
          }
          throw LogMgr.newException("Blobs corrupted : db stopped", LogType.FatalError);
        }
      }
    }
  }

  protected void buildDefaultBlobProvider() {
    Path vBlobs1 = Paths.get(fDbDriver.getDbPath(), "blobs_1");
    Path vBlobs1Metas = Paths.get(fDbDriver.getDbPath(), "1" + DbFiles.sBlobsMetasExt);
    Path vOldBlobsRoot = Paths.get(fDbDriver.getDbPath(), "blobs");
    // The old layout counts only when the legacy "blobs" directory holds its "~blobsMeta" file;
    // otherwise only the v1 provider under "blobs_1" is used.
    if (Files.isDirectory(vOldBlobsRoot)) {
      Path vOldMetas = vOldBlobsRoot.resolve("~blobsMeta");
      if (Files.exists(vOldMetas)) {
        // Ensemble de providers : nouveau provider v1 en conservant l'ancien
        BlobProviderSet vSet = new BlobProviderSet();
        BlobProvider vProvider = new BlobProvider();
        vProvider.setProviderId("1");
        vProvider.setBlobRoot(vBlobs1);
        vProvider.setMetasFile(vBlobs1Metas);
        vSet.addSubProvider(vProvider, true);
        BlobProviderOld vProviderOld = new BlobProviderOld();
        vProviderOld.setBlobRoot(vOldBlobsRoot);
        vSet.addSubProvider(vProviderOld, false);
        fProvider = vSet;
        return;
      }
    }
    // Provider v1 normal
    BlobProvider vProvider = new BlobProvider();
    vProvider.setProviderId("1");
    vProvider.setBlobRoot(vBlobs1);
    vProvider.setMetasFile(vBlobs1Metas);
    fProvider = vProvider;
  }

  protected int deleteDir(File pDir) {
    int vNotDeletedFiles = 0;
    // Returns how many files could not be deleted, subdirectories included, and a directory is
    // removed only when its own count is 0. For example, a directory holding files a and b where b
    // cannot be deleted returns 1: a is gone and the directory is kept. A missing path or a plain
    // file returns 0 and deletes nothing.
    if (pDir.exists() && pDir.isDirectory()) {
      for (File vFile : pDir.listFiles()) {
        if (vFile.isDirectory()) {
          vNotDeletedFiles += deleteDir(vFile);
        } else if (!vFile.delete()) {
          vNotDeletedFiles++;
        }
      }
      if (vNotDeletedFiles == 0) {
        pDir.delete();
      }
    }
    return vNotDeletedFiles;
  }

  protected String newPath() {
    // fProvider is read directly here, so a provider must already have been built.
    return fProvider.newBlobPath();
  }

  protected ValueTree<BlobIndexKey, BlobIndexValue> getValueTree() {
    return super.getValueTree();
  }

  protected IDbDriver getDbDriver() {
    return fDbDriver;
  }
}
