/*
 * Runs jobs on a local thread pool and records every attempt in an IJobStorage. startExecutor
 * builds the pool if none was set or borrowed, then hands itself to the store; stopExecutor undoes
 * both. executeJob, forceExecuteJob and launch ask the store for a new try and submit a
 * JobWrapper. The wrapper marks the try working, gives the job its session and the shared
 * environment, and reports the result or error text back to the store. The class is also the
 * thread factory for pools it creates, naming daemon threads from a prefix and a counter.
 */
package eu.velvevo.core.executor;

import com.velvevo.m.co.donnee.DataResolver;
import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.UniverseLoaderContext;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;

public class ExecutorLocal implements IExecutor.IExecutorInternal, IScheduler, ThreadFactory {

  // ======= Variables d'objets ==========

  protected int fPooolSize = -1;

  /**
   * Passed to every job through setContext just before its call, so a change through
   * setEnvironment affects only jobs started afterwards.
   */
  protected Map<String, ? extends Object> fEnvironment;

  /**
   * Non-null only between startExecutor and stopExecutor; startExecutor uses it as the "already
   * started" marker.
   */
  protected IJobStorage fJobStorage;

  /**
   * May be set before start by setThreadExecutor or borrowed in initFromXml; startExecutor creates
   * a pool only when this is still null.
   */
  protected ExecutorService fThreadExecutor;

  /** True while fThreadExecutor is the pool of a parent universe's executor, which this one must not shut down. */
  protected boolean fThreadExecutorBorrowed;

  protected String fThreadNamePrefix;

  /**
   * Starts at 1, so with the default prefix the first thread is named "SC-executor-1".
   */
  protected AtomicInteger fThreadNameCounter = new AtomicInteger(1);

  // ======= Classe interne d'exécution du wrapper ==========

  protected class JobWrapper implements Runnable, IJob.IJobSession {

    protected IJobHandler.IJobTry fJobTry;

    protected String fBy;

    public JobWrapper(IJobHandler.IJobTry pJobTry, String pByUser) {
      fJobTry = pJobTry;
      fBy = pByUser;
    }

    @Override
    public void run() {
      // Reads the field once, so a concurrent stopExecutor cannot null the store between
      // tryWorking and tryEnded; if the executor is already stopped, the try is left without
      // either call.
      IJobStorage vJobStorage = fJobStorage;
      if(vJobStorage == null) {
        return;
      }
      // Mise à jour de son état d'exécution
      vJobStorage.tryWorking(fJobTry);
      // Tentative d'exec du JOB
      try {
        // The job is fetched from the handler on each try and gets its context before call, so
        // setContext always precedes call.
        IJob vJob = fJobTry.getJobHandler().getJob();
        vJob.setContext(this, fEnvironment);
        vJobStorage.tryEnded(fJobTry, vJob.call(), null);
      } catch(Throwable e) {
        vJobStorage.tryEnded(fJobTry, null, LogMgr.getMessage(e).readAsTextFormat(true));
      }

    }

    @Override
    public String getOnBehalfOfUserAccount() {
      // The account that launched this try takes precedence; when the try reports none, the job
      // runs on behalf of the handler's creator.
      String vAccount = fJobTry.getLaunchedBy();
      if(vAccount == null) {
        vAccount = fJobTry.getJobHandler().getCreatedBy();
      }
      return vAccount;
    }

    @Override
    public Object loadCheckpoint(String pKey) {
      // Checkpoints and data are delegated to the store, keyed by this try.
      return fJobStorage.loadCheckpoint(fJobTry, pKey);
    }

    @Override
    public void saveCheckpoint(String pKey, Object pState) {
      fJobStorage.saveCheckpoint(fJobTry, pKey, pState);
    }

    @Override
    public ISrcContent getDatas(String pKey) {
      return fJobStorage.getDatas(fJobTry, pKey);
    }
  }

  @Override
  public void execute(Runnable pCommand) {
    // Requires a started executor, since the pool field is null before startExecutor and after
    // stopExecutor.
    fThreadExecutor.execute(pCommand);
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // IJobFinder comes from the store itself; IScheduler is offered only when the store adapts to
    // IJobScheduler; every other interface gives null.
    if (pInterface == IJobFinder.class) {
      return (T) fJobStorage.getAdapted(pInterface);
    } else if (pInterface == IScheduler.class && fJobStorage.getAdapted(IJobStorage.IJobScheduler.class) != null) { // Le scheduler n'est adapté que si le job store supporte la planification (sinon fJobStorage.getAdapted(pInterface) retournera null)
      return (T) this;
    }
    return null;
  }

  @Override
  public IJobHandler executeJob(IJob pJob, Map<String, Object> pOptions) {
    // With no thread user the account is null, and the store receives a null creator.
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    IJobHandler.IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pOptions, vAccount);
    execJob(vHandler, vAccount);
    return vHandler;
  }

  /**
   * Si pAccount est null, l'account utilisé sera celui du jobHandler
   *
   */
  protected IJobHandler.IJobTry execJob(IJobHandler.IJobHandlerInternal pJobHandler, String pAccount) {
    IJobHandler.IJobTry vTry = fJobStorage.newTry(pJobHandler, pAccount);
    if(vTry != null) { // peut-être null si le handler est dans un état final.
      try {
        execute(new JobWrapper(vTry, pAccount));
      } catch(Throwable e) {
        fJobStorage.tryEnded(vTry, null, LogMgr.peekMessage(e).readAsTextFormat(true));
        throw TunneledException.wrap(e);
      }
    }
    return vTry;
  }

  @Override
  public void forceExecuteJob(IJobHandler pJobHandler) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    // The handler must be one the store created, since the cast to IJobHandlerInternal fails
    // otherwise.
    execJob((IJobHandler.IJobHandlerInternal)pJobHandler, vAccount);
  }

  @Override
  public IJobHandler scheduleJob(IJob pJob, long pStartTime, Map<String, Object> pOptions) {
    IUser vUser = ThreadUser.getUser();
    String vAccount = vUser != null ? vUser.getAccount() : null;
    IJobHandler.IJobHandlerInternal vHandler = fJobStorage.newJobHandler(pJob, pOptions, vAccount);
    // Reach this through getAdapted(IScheduler.class), which returns this executor only when the
    // store adapts to IJobScheduler; the store then decides when the handler runs.
    fJobStorage.<IJobStorage.IJobScheduler>getAdapted(IJobStorage.IJobScheduler.class).schedule(vHandler, pStartTime);
    return vHandler;
  }

  @Override
  public IJobHandler getJobById(String pJobId) {
    return fJobStorage.getJobById(pJobId);
  }


  // ======= Méthodes life-cycle du service ==========

  @Override
  public synchronized void startExecutor(IJobStorage pJobStrage) {
    if(fJobStorage != null) {
      throw new ScException("Already started.");
    }
    if(fThreadExecutor == null) {
      // With the default -1 or any value of zero or less, the pool is cached and grows as needed;
      // with poolSize 4, at most four jobs run at once and later ones queue.
      if(fPooolSize <= 0) {
        fThreadExecutor = Executors.newCachedThreadPool(this);
      } else {
        fThreadExecutor = Executors.newFixedThreadPool(fPooolSize, this);
      }
    }
    // The field is set before startStore, so a store that calls launch during startStore already
    // finds itself in place.
    fJobStorage = pJobStrage;
    fJobStorage.startStore(this);
  }

  @Override
  public synchronized void stopExecutor() {
    if(fThreadExecutor != null) {
      // This interrupts running jobs and drops queued ones, unless the pool is borrowed from the
      // parent universe. Because the field is then nulled, a later startExecutor builds a fresh pool.
      if(!fThreadExecutorBorrowed) {
        fThreadExecutor.shutdownNow();
      }
      fThreadExecutor = null;
      fThreadExecutorBorrowed = false;
      // Ferme le store lui-même
      fJobStorage.stopStore();
      // Clearing the store lets startExecutor run again.
      fJobStorage = null;
    }
  }

  @Override
  public void launch(IJobHandler.IJobHandlerInternal pJobHandler) {
    // Passes a null account, so the launcher is left to the store and the wrapper falls back to
    // the handler's creator when the try reports none.
    execJob(pJobHandler, null);
  }


  // ======= Factory des threads du pool d'exécution ==========

  @Override
  public Thread newThread(Runnable pRunnable) {
    Thread vThread = new Thread(pRunnable, fThreadNamePrefix + fThreadNameCounter.getAndIncrement());
    // Daemon threads do not keep the JVM running at shutdown.
    vThread.setDaemon(true);
    // Threads inherit their creator's priority, so it is reset to normal.
    if (vThread.getPriority() != Thread.NORM_PRIORITY) {
      vThread.setPriority(Thread.NORM_PRIORITY);
    }
    return vThread;
  }

  @Override
  public Map<String, ? extends Object> getEnvironment() {
    return fEnvironment;
  }

  @Override
  public void setEnvironment(Map<String, ? extends Object> pEnvironment) {
    fEnvironment = pEnvironment;
  }

  // ======= Balisage XML de l'objet et de ses propriétés ==========

  @Override
  public IFragmentSaxHandler initFromXml(IUniverse.IUniverseInternal pUniverse, DataResolver pDataResolver, IAdaptable pInitContext, Attributes pAttributes) {
    fPooolSize = ObjectConverter.getInt(pAttributes.getValue("poolSize"));
    fThreadNamePrefix = pAttributes.getValue("threadNamePrefix");
    if(fThreadNamePrefix == null) {
      fThreadNamePrefix = "SC-executor-";
    }
    // L'id d'un service de l'univers parent dont le pool de threads sera utilisé à la place du fThreadExecutor
    String vParentSvc = pAttributes.getValue("useSvcParentUniverseThreadPool");
    if(vParentSvc != null) {
      // The init context must adapt to UniverseLoaderContext, otherwise the lookup fails.
      IUniverse vUniverse = ((UniverseLoaderContext)pInitContext.getAdapted(UniverseLoaderContext.class)).getParentUniverse();
      if(vUniverse != null) {
        IService vSvcExecutor = vUniverse.getService(vParentSvc);
        if(vSvcExecutor != null && vSvcExecutor instanceof ISvcExecutor) {
          IExecutor vExecutor = ((ISvcExecutor)vSvcExecutor).getExecutor();
          // A pool is borrowed only from an ExecutorLocal; if that parent has no pool yet, the
          // flag stays false and startExecutor builds a pool of its own.
          if(vExecutor instanceof ExecutorLocal) {
            this.fThreadExecutor = ((ExecutorLocal)vExecutor).getThreadExecutor();
            fThreadExecutorBorrowed = this.fThreadExecutor != null;
          }
        }
      }
    }
    // Null means the declaration carries no nested XML to read.
    return null;
  }

  public ExecutorService getThreadExecutor() {
    return fThreadExecutor;
  }

  public void setPoolSize(int pPoolSize) {
    fPooolSize = pPoolSize;
  }

  public void setThreadNamePrefix(String pThreadNamePrefix) {
    fThreadNamePrefix = pThreadNamePrefix;
  }

  /**
   * A pool given here is not flagged as borrowed, so stopExecutor will shut it down.
   */
  public void setThreadExecutor(ExecutorService pThreadExecutor) {
    fThreadExecutor = pThreadExecutor;
  }

}
