/*
 * Keeps executor jobs in memory in three maps: pending jobs, and capped, insertion-ordered maps of
 * recently failed and recently done jobs. When a pending-jobs path is configured, each new job
 * gets a folder under its "jobs" subfolder; startStore reloads those folders and relaunches the
 * jobs found there. A job moves from pending to failed or done in tryEnded, and back to pending in
 * newTry. The instance monitor guards the maps, while the single-permit semaphore fUpdateLock
 * guards writes to job stores. The backup, restore and in-place backup steps take that permit so
 * the pending-jobs folder is copied or replaced while no store write is running.
 */
package eu.velvevo.core.executor.store.ram;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.collections.IPredicate;
import eu.velvevo.commons.util.collections.PredicateUtils;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobFinder;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.executor.store.JobHandler;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UniverseSubLoaderBase;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;

/**
 * Implements storage, job search and both backup roles, so getAdapted returns this same instance
 * for each of those interfaces.
 */
public class JobStorageRam implements IJobStorage, IJobFinder, IBackupNode, IBackupInPlaceNode {
  protected static final String BACKUPFOLDER_pendingJobs  = "pendingJobs";

  /**
   * Subfolder names, resolved under the pending-jobs path; only FOLDER_jobs is used in this class.
   */
  protected static final String FOLDER_jobs         = "jobs";
  protected static final String FOLDER_datas        = "datas";

  /**
   * Caps for the failed and done maps, read on each insertion by removeEldestEntry; initFromXml
   * overwrites both, with defaults of 20 and 10 when the attributes are absent.
   */
  protected int                                                 fFailedJobsPreserved  = 100;
  protected int                                                 fDoneJobsPreserved    = 10;

  /**
   * Key of this node's subfolder in a backup and of its lock marker in the backup context params;
   * initFromXml sets "executor" when fsStorage gives no backupNodeId.
   */
  protected String                                              fBackupNodeId;
  /**
   * Null means no disk persistence: newJobHandler creates no store, startStore loads nothing, and
   * every backup, restore and in-place step reports done at once.
   */
  protected Path                                                fPendingJobsPath;
  /** Répertoire contenant les sous-répertorie de pending jobs */
  protected Path                                                fPendingJobsRootPath;
  // Les champs suivants ne sont valides qu'après le load() de l'univers.
  protected volatile IExecutor.IExecutorInternal                fExecutor;
  /**
   * Holds only JobHandlerRam instances, because startStore and stopStore use JobHandlerRam methods
   * such as close.
   */
  protected HashMap<String, JobHandlerRam>                      fPendingJobs            = new HashMap<>();
  /**
   * Insertion order plus removeEldestEntry makes a bounded history: with a cap of 10, the 11th put
   * evicts the oldest entry. A job removed by newTry and later put back counts as newest again.
   */
  protected LinkedHashMap<String, JobHandler>                   fDoneJobs               = new LinkedHashMap<String, JobHandler>() {
                                                                                          @Override
                                                                                          protected boolean removeEldestEntry(Map.Entry<String, JobHandler> pEldest) {
                                                                                            return size() > fDoneJobsPreserved;
                                                                                          }
                                                                                        };
  protected LinkedHashMap<String, JobHandler>                   fFailedJobs             = new LinkedHashMap<String, JobHandler>() {
                                                                                          @Override
                                                                                          protected boolean removeEldestEntry(Map.Entry<String, JobHandler> pEldest) {
                                                                                            return size() > fFailedJobsPreserved;
                                                                                          }

                                                                                        };

  /**
   * Last issued numeric id; ids are its base-36 text, and startStore raises it past ids reloaded
   * from disk.
   */
  protected AtomicInteger                                       fJobIdBuilder           = new AtomicInteger(0);
  /** Utilisé pour la synchro des backup.
   * La lecture n'est pas protégée (on ne modifie pas le contenu des jobHandler). */
  protected Semaphore                                           fUpdateLock             = new Semaphore(1);


  /*****************************
   * IUniverseSub implementation
   *****************************/
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapted(Class<T> pInterface) {
    // Any other interface gives null, including IJobStorage itself.
    if(pInterface == IJobFinder.class)
      return (T) this;
    if(pInterface == IBackupNode.class)
      return (T) this;
    if(pInterface == IBackupInPlaceNode.class)
      return (T) this;
    return null;
  }

  // Il y a synchro entre new, new try, update try pour gérer les problèmes de concurence de semaphore 

  @Override
  public synchronized IJobHandler.IJobHandlerInternal newJobHandler(IJob pJob, Map<String, Object> pOptions, String pByUser) {
    // Callers may pass null options; an empty map lets the later noRecovery lookup run without a
    // null check.
    if(pOptions == null)
      pOptions = Collections.EMPTY_MAP;

    // A vérifier, risque de débordement
    String vId = Integer.toString(fJobIdBuilder.incrementAndGet(), 36);

    // The handler is pending from the start and is visible to getJobById once it is put in the map
    // below.
    JobHandlerRam vJobHandler = new JobHandlerRam(this, vId, pJob, pOptions, pByUser);
    // With the noRecovery option set to true, or without a pending-jobs path, the job lives only
    // in memory and is not reloaded by startStore.
    if(fPendingJobsPath != null && !Options.isTrue(pOptions.get("noRecovery"))) {
      // The jobs root is resolved and created lazily on the first recoverable job;
      // setPendingJobsPath resets it to null so it is rebuilt under a new path.
      if(fPendingJobsRootPath == null) {
        fPendingJobsRootPath = fPendingJobsPath.resolve(FOLDER_jobs);
        try {
          Files.createDirectories(fPendingJobsRootPath);
        } catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      }
      // The permit is held while the store folder is initialised, so a backup that holds
      // fUpdateLock never copies a half-written job folder.
      fUpdateLock.acquireUninterruptibly();
      try {
        Path vStore = fPendingJobsRootPath.resolve(vId);
        vJobHandler.initStore(vStore);
      } finally {
        fUpdateLock.release();
      }
    }
    fPendingJobs.put(vJobHandler.getJobId(), vJobHandler);
    return vJobHandler;
  }

  /**
   * Searches pending, then done, then failed, and returns null when the id is in none of them, for
   * example after it was evicted from a capped map.
   */
  @Override
  public synchronized IJobHandler.IJobHandlerInternal getJobById(String pJobId) {
    JobHandler vFound = fPendingJobs.get(pJobId);
    if(vFound != null)
      return vFound;
    vFound = fDoneJobs.get(pJobId);
    if(vFound != null)
      return vFound;
    return fFailedJobs.get(pJobId);
  }

  /**
   * Only JobHandlerRam handlers work here, since the handler is cast to JobHandler to create the
   * try and to JobHandlerRam when stored.
   */
  @Override
  public synchronized IJobHandler.IJobTry newTry(IJobHandler.IJobHandlerInternal pJobHandler, String pBy) {
    // The status is read before the new try, which is always waiting, is added.
    IJobHandler.EJobStatus vLastStatus = pJobHandler.getLastJobStatus();
    IJobHandler.IJobTry vTry = ((JobHandler) pJobHandler).newTry(pBy);
    // A null try from the handler leaves all three maps unchanged.
    if(vTry == null)
      return null;

    // The failed case falls through so the job is removed from both finished maps; a job already
    // waiting or pending is simply put into the pending map again.
    switch (vLastStatus) {
    case failed:
      fFailedJobs.remove(pJobHandler.getJobId());
    case done:
      fDoneJobs.remove(pJobHandler.getJobId());
      break;
    default:
      break;
    }
    fPendingJobs.put(pJobHandler.getJobId(), (JobHandlerRam)pJobHandler);
    return vTry;
  }

  /**
   * Only delegates to the handler after checking that the try belongs to this storage.
   */
  @Override
  public void tryWorking(final IJobHandler.IJobTry pJobTry) {
    // pendant un shutdown executeur deja null et il ne faut pas traiter les tryWorking. Sera traité par startUp
    if(fExecutor==null)
      return;
    JobHandlerRam vJobHandler = (JobHandlerRam) pJobTry.getJobHandler();
    if(vJobHandler.getJobStorage() != this)
      throw new ScException("Job try not match his job storage.");
    vJobHandler.tryWorking(pJobTry);
  }

  @Override
  public void tryEnded(IJobHandler.IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    // pendant un shutdown executeur deja null et il ne faut pas traiter les tryEnded. Sera traité par startUp
    if(fExecutor==null)
      return;
    // The cast and the ownership check reject tries that belong to another storage before any map
    // or store is touched.
    JobHandlerRam vJobHandler = (JobHandlerRam) pJobTry.getJobHandler();
    if(vJobHandler.getJobStorage() != this)
      throw new ScException("Job try not match his job storage.");

    // Si erreur et auto-retry on considère le job reste en pending (sans notification).
    boolean vWillRetry = pErrorMessage != null && vJobHandler.getAutoRetries() >= vJobHandler.getTries().size();

    // The monitor keeps the three maps consistent for readers, and the semaphore makes the
    // handler's store update wait while a backup holds the permit.
    synchronized(this) {
      fUpdateLock.acquireUninterruptibly();
      try {
        vJobHandler.tryEnded(vWillRetry, pJobTry, pResult, pErrorMessage);
      } finally {
        fUpdateLock.release();
      }
      // The job is filed as failed or done and removed from pending even when it will retry; the
      // launch is made outside the monitor.
      if(pErrorMessage != null)
        fFailedJobs.put(vJobHandler.getJobId(), vJobHandler);
      else
        fDoneJobs.put(vJobHandler.getJobId(), vJobHandler);
      fPendingJobs.remove(vJobHandler.getJobId());
    }
    if(vWillRetry)
      fExecutor.launch(vJobHandler);
  }

  /**
   * Runs without the monitor and without checking fExecutor; only the semaphore orders the write
   * against backups.
   */
  @Override
  public void saveCheckpoint(IJobHandler.IJobTry pTry, String pKey, Object pState) {
    // pendant un shutdown executeur deja null et il ne faut pas traiter les saveCheckpoint. Sera traité par startUp
    // On ne teste pas fExecutor (il y en a trop de ces appels). Le test qu'un seul Thread travaille sur un pTry
    // garantie qu'il n'y a pas de tryEnded après le saveCheckpoint
    if(pTry.getTryStatus() != IJobHandler.EJobStatus.pending)
      return;
    // Adding a checkpoint can write to the job store, so it waits while a backup holds the permit.
    fUpdateLock.acquireUninterruptibly();
    try {
      ((JobHandlerRam) pTry.getJobHandler()).addCheckpoint(pKey, pState);
    } finally {
      fUpdateLock.release();
    }
  }

  /**
   * A try that is not pending gets null, the same value a caller sees for a key that has no
   * checkpoint.
   */
  @Override
  public Object loadCheckpoint(IJobHandler.IJobTry pTry, String pKey) {
    if(pTry.getTryStatus() != IJobHandler.EJobStatus.pending)
      return null;
    return ((JobHandlerRam) pTry.getJobHandler()).getCheckpoint(pKey);
  }

  @Override
  public ISrcContent getDatas(IJobHandler.IJobTry pTry, String pKey) {
    // Le controle sur fExecutor pas important, car on obtient une erreur en supprimant repertoir sous serialization.
    if(fBackupNodeId != null)
      throw new ScException("TODO wrapper de ISrcContent avec lock en écriture fUpdateLock pour coordination backups.");

    // The key is resolved as a relative path under this job's data root.
    Path vRootDatas = ((JobHandlerRam) pTry.getJobHandler()).getDatasRoot();
    return PathMiniFactory.newContentFromNormalizedPath(vRootDatas.resolve(pKey));
  }

  /*****************
   * IJobFinder
   *****************/

  @Override
  public Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pLikeSgn) {
    // The creator filter and the signature filter are combined with and; each builder gives null
    // when its argument is null.
    return find(pStatuses, PredicateUtils.and(buildCreatorPredicate(pAccountCreator), buildLikeSgnPredicate(pLikeSgn))).iterator();
  }

  /**
   * Same search with a time window, where the timestamp depends on the job's last status.
   */
  @Override
  public Iterator<IJobHandler> findJobs(EnumSet<IJobHandler.EJobStatus> pStatuses, String pAccountCreator, String pLikeSgn, long pAfter, long pBefore) {
    IPredicate<JobHandler> vPredicate = new IPredicate<JobHandler>() {
      @Override
      public boolean match(JobHandler pEntry) {
        // Failed and done jobs are dated by their last finish, pending jobs by their first start,
        // and waiting jobs by creation; any other status is excluded.
        long vTime;
        switch (pEntry.getLastJobStatus()) {
        case failed:
        case done:
          vTime = pEntry.getLastFinished();
          break;
        case pending:
          vTime = pEntry.getFirstStarted();
          break;
        case waiting:
          vTime = pEntry.getCreated();
          break;
        default:
          return false;
        }
        // A timestamp of -1 excludes the job from every windowed search.
        if(vTime == -1)
          return false;
        // Zero or negative bounds are ignored; otherwise pAfter is inclusive and pBefore
        // exclusive: with pAfter 100 and pBefore 200, a time of 100 matches and a time of 200 does
        // not.
        if(pAfter > 0 && vTime < pAfter)
          return false;
        if(pBefore > 0 && vTime >= pBefore)
          return false;
        return true;
      }
    };

    return find(pStatuses, PredicateUtils.and(PredicateUtils.and(vPredicate, buildCreatorPredicate(pAccountCreator)), buildLikeSgnPredicate(pLikeSgn))).iterator();
  }

  /**
   * Exact, case-sensitive match on the creator; jobs with no creator never match.
   */
  protected IPredicate<JobHandler> buildCreatorPredicate(String pAccountCreator) {
    if(pAccountCreator == null)
      return null;
    return new IPredicate<JobHandler>() {
      @Override
      public boolean match(JobHandler pEntry) {
        String vCreator = pEntry.getCreatedBy();
        if(vCreator == null)
          return false;
        return vCreator.equals(pAccountCreator);
      }
    };
  }

  /**
   * Despite the name this is an exact match on the job signature, not a pattern; jobs without a
   * signature never match.
   */
  protected IPredicate<JobHandler> buildLikeSgnPredicate(String pLikeSgn) {
    if(pLikeSgn == null)
      return null;
    return new IPredicate<JobHandler>() {
      @Override
      public boolean match(JobHandler pEntry) {
        String vSgn = pEntry.getJob().getJobSgn();
        if(vSgn == null)
          return false;
        return vSgn.equals(pLikeSgn);
      }
    };
  }

  /**
   * Builds a snapshot list under the monitor, in the order pending, failed, done, so the iterator
   * given to callers is not affected by later map changes.
   */
  protected synchronized ArrayList<IJobHandler> find(EnumSet<IJobHandler.EJobStatus> pStatuses, IPredicate<JobHandler> pPredicate) {
    ArrayList<IJobHandler> vResult = new ArrayList<>();

    // A null predicate adds the whole map without testing each entry; statuses other than pending,
    // failed and done add nothing here.
    if(pStatuses.contains(IJobHandler.EJobStatus.pending)) {
      if(pPredicate == null) { // opti
        vResult.addAll(fPendingJobs.values());
      } else {
        for(JobHandler vJobHandler : fPendingJobs.values()) {
          if(pPredicate.match(vJobHandler))
            vResult.add(vJobHandler);
        }
      }
    }
    if(pStatuses.contains(IJobHandler.EJobStatus.failed)) {
      if(pPredicate == null) {
        vResult.addAll(fFailedJobs.values());
      } else {
        for(JobHandler vJobHandler : fFailedJobs.values()) {
          if(pPredicate.match(vJobHandler))
            vResult.add(vJobHandler);
        }
      }
    }
    if(pStatuses.contains(IJobHandler.EJobStatus.done)) {
      if(pPredicate == null) {
        vResult.addAll(fDoneJobs.values());
      } else {
        for(JobHandler vJobHandler : fDoneJobs.values()) {
          if(pPredicate.match(vJobHandler))
            vResult.add(vJobHandler);
        }
      }
    }
    return vResult;
  }

  /** Chargement des jobs pending sauvegardé dansla base. */
  @Override
  public synchronized void startStore(IExecutor.IExecutorInternal pExecutor) {
    // Set first, because tryWorking and tryEnded ignore calls while it is null.
    fExecutor = pExecutor;

    if(fPendingJobsPath != null) {
      // The jobs subfolder is only read if it exists; it is otherwise created by the first
      // recoverable newJobHandler.
      Path vRoot = fPendingJobsPath.resolve(FOLDER_jobs);
      try {
        // The folder exists from the start, so that a backup can copy it before any job is stored.
        Files.createDirectories(fPendingJobsPath);
      } catch (IOException e) {
        throw LogMgr.wrapMessage(e, "Create pending jobs folder failed : " + fPendingJobsPath);
      }
      if(Files.exists(vRoot)) {
        fPendingJobsRootPath = vRoot;
        try (DirectoryStream<Path> vStream = Files.newDirectoryStream(fPendingJobsRootPath)) {
          for(Path vPath : vStream) {
            // A folder that cannot be loaded as a pending job returns null and is skipped.
            JobHandlerRam vJobHandler = JobHandlerRam.loadPendingJob(this, vPath);
            if(vJobHandler != null) {
              // Ids are base 36, so "1b" parses to 47; after reloading "a" and "1b" the builder
              // holds 47 and the next new job gets "1c".
              int vId = Integer.parseInt(vJobHandler.getJobId(), 36);
              if(vId > fJobIdBuilder.get())
                fJobIdBuilder.set(vId);

              fPendingJobs.put(vJobHandler.getJobId(), vJobHandler);
              // Each recovered job is launched again while the monitor is still held.
              fExecutor.launch(vJobHandler);
            }
          }
        } catch (IOException e) {
          throw LogMgr.wrapMessage(e, "Read pending jobs failed in : " + fPendingJobsPath);
        }
      }
    }
  }

  /** Fermeture des jobs. Non persistés en base, il suffit de tous les interrompre. */
  @Override
  public synchronized void stopStore() {
    // Cleared before the handlers are closed, so a try that ends during shutdown returns early
    // instead of moving maps being cleared.
    fExecutor = null;
    for(JobHandlerRam vJobH : fPendingJobs.values()) {
      vJobH.close();
    }
    // All three maps are emptied; this method itself deletes nothing under the pending-jobs path.
    fPendingJobs.clear();
    fDoneJobs.clear();
    fFailedJobs.clear();
  }

  /****************
   * IDomTreeItemXmlLoadable
   ****************/
  @Override
  public IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pInitContext, Attributes pAtts) {
    // Attribute values missing or absent fall back to 20 failed and 10 done jobs kept.
    fFailedJobsPreserved = ObjectConverter.getInt(pAtts.getValue("failedJobsPreserved"), 20);
    fDoneJobsPreserved = ObjectConverter.getInt(pAtts.getValue("doneJobsPreserved"), 10);

    return new UniverseSubLoaderBase(pUniverse, pDataResolver, pInitContext) {
      @Override
      protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
        // The fsStorage element switches on disk persistence; without it fPendingJobsPath stays
        // null.
        if(pLocalName == "fsStorage") {
          fBackupNodeId = pAttributes.getValue("backupNodeId");
          if(fBackupNodeId == null)
            fBackupNodeId = "executor";
          // System properties in the path value are replaced before it becomes a Path.
          String vPendingRoot = replaceSystemProps(pAttributes.getValue("pendingJobsPath"));
          if(vPendingRoot != null)
            fPendingJobsPath = Paths.get(vPendingRoot);
        }
        return false;
      }
    };
  }

  /*****************
   * IBackupNode
   *****************/
  @Override
  public void execBackupStep(final EBackupStep pStep, final IBackupContext pContext, final IBackupCallback pCallBack) {
    // With no pending-jobs path there is nothing to save, so every step reports done at once.
    if(fPendingJobsPath == null) {
      pCallBack.stepDone(this);
      return;
    }
    switch (pStep) {
    case lockWrite:
      // The permit is kept until unlockWrite or cancelLock; the marker in the context params
      // records that this node holds it.
      fUpdateLock.acquireUninterruptibly();
      pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
      pCallBack.stepDone(this);
      break;
    case freezeDatas:
      // The copy runs on the context executor, and an error is reported through stepFailed instead
      // of being thrown.
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
            // createDirectory fails if the node folder already exists, which turns the step into
            // stepFailed.
            Files.createDirectory(vBackupPath);
            if(fPendingJobsPath != null)
              PathUtils.copyPath(fPendingJobsPath, vBackupPath.resolve(BACKUPFOLDER_pendingJobs));
            pCallBack.stepDone(JobStorageRam.this);
          } catch (Throwable e) {
            pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
          }
        }
      });
      break;

    case unlockWrite:
    case cancelLock:
      // The marker makes release happen once and only after lockWrite: a cancelLock without a
      // prior lockWrite releases nothing.
      if(pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE)
        fUpdateLock.release();
      pCallBack.stepDone(this);
      break;
    case backupDatas:
      // RAS. Sauvergarde par freeze
      pCallBack.stepDone(this);
      break;

    case deleteBackup:
      // TODO (bug) vérifier que plus aucune transaction ne reste accrochée à ce backup
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());
            PathUtils.deletePath(vBackupPath);
            pCallBack.stepDone(JobStorageRam.this);
          } catch (Throwable e) {
            pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    default:
      // An unknown step throws instead of reporting through the callback.
      throw new ScException("Step unknown : " + pStep);
    }
  }

  /**
   * Same lock and marker scheme as backups, with lock and unlock surrounding the restore step.
   */
  @Override
  public void execRestoreStep(final ERestoreStep pStep, final IBackupContext pContext, final IBackupCallback pCallBack) {
    if(fPendingJobsPath == null) {
      pCallBack.stepDone(this);
      return;
    }
    switch (pStep) {
    case lock:
      // Held through the restore so no job store write runs while the folder is replaced.
      fUpdateLock.acquireUninterruptibly();
      pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
      pCallBack.stepDone(this);
      break;
    case restore:
      // On travaille dans le executor du contexte pour rester sequentiel.
      // On est protégé contre la replication (backup freeze) par le lock
      pContext.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            Path vBackupPath = pContext.getBackupPath().resolve(getBackupNodeId());

            if(fPendingJobsPath != null) {
              // The current pending store (gone after a failed restore) is replaced wholesale by the
              // backup copy; in-memory maps are not reloaded here.
              if(Files.exists(fPendingJobsPath))
                PathUtils.deletePath(fPendingJobsPath);
              // The backup copy becomes the new pending-jobs folder; the jobs will be read from it
              // by the next startStore.
              PathUtils.copyPath(vBackupPath.resolve(BACKUPFOLDER_pendingJobs), fPendingJobsPath);
            }
            pCallBack.stepDone(JobStorageRam.this);
          } catch (Throwable e) {
            pCallBack.stepFailed(JobStorageRam.this, LogMgr.getMessage(e));
          }
        }
      });
      break;
    case catchUp:
      // RAS
      pCallBack.stepDone(this);
      break;
    case unlock:
      // Released only when the marker set by lock is present, so a lone unlock leaves the permit
      // count unchanged.
      if(pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE)
        fUpdateLock.release();
      pCallBack.stepDone(this);
      break;
    default:
      throw new ScException("Step unknown : " + pStep);
    }
  }

  /**
   * The permit taken at lockAndSynchDatas stays held until unlockDatas, so job store writes wait
   * during the whole in-place backup.
   */
  @Override
  public void execBackupInPlace(final EBackupInPlaceStep pStep, final IBackupInPlaceContext pContext, final IBackupCallback pCallback) {
    if(fPendingJobsPath == null) {
      pCallback.stepDone(this);
      return;
    }
    switch (pStep) {
    case lockAndSynchDatas:
      fUpdateLock.acquireUninterruptibly();
      pContext.getParams().put(getBackupNodeId(), Boolean.TRUE);
      pCallback.stepDone(this);
      break;

    case unlockDatas:
      // The params marker guards against releasing a permit this node never took.
      if(pContext.getParams().remove(getBackupNodeId()) == Boolean.TRUE)
        fUpdateLock.release();
      pCallback.stepDone(this);
      break;

    default:
      throw new ScException("Step unknown : " + pStep);
    }
  }

  @Override
  public String getBackupNodeId() {
    return fBackupNodeId;
  }

  /***********************
   * Code utilisateur
   ************************/

  public Path getPendingJobsPath() {
    return fPendingJobsPath;
  }

  public void setFailedJobsPreserved(int pFailedJobsPreserved) {
    fFailedJobsPreserved = pFailedJobsPreserved;
  }

  public void setDoneJobsPreserved(int pDoneJobsPreserved) {
    fDoneJobsPreserved = pDoneJobsPreserved;
  }

  /**
   * Clearing the root forces newJobHandler to resolve and create the jobs folder under the new
   * path.
   */
  public void setPendingJobsPath(Path pPendingJobsPath) {
    fPendingJobsPath = pPendingJobsPath;
    fPendingJobsRootPath = null;
  }

}
