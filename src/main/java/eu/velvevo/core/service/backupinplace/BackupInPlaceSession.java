/*
 * Runs one in-place backup over a fixed array of nodes in two steps, lock-and-synchronize then
 * unlock, each calling the nodes in order and blocking until all have answered. Nodes answer
 * through stepDone or stepFailed, possibly from other threads; each answer counts down a latch
 * that prepareForNewStep recreates per step, and failures are stored by node index. A failed or
 * stopped lock step unlocks all nodes and ends the session, while a successful one leaves it
 * pending until unlockDatas. The session is also the context given to nodes: the service's lock
 * timeout, an executor and a shared synchronized parameter map.
 */
package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.backup.IBackupNode.IBackupCallback;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode.EBackupInPlaceStep;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode.IBackupInPlaceContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Une session de backup. Chaque session conserve ses paramètres, erreurs et dates de début et de fin.
 * 
 * @see SvcBackupInPlace
 */
public class BackupInPlaceSession implements IBackupInPlaceContext, IBackupCallback {

  protected SvcBackupInPlace fSvc;

  /**
   * Les nodes appelés à chaque étape de la session.
   */
  protected IBackupInPlaceNode[] fNodes;

  /**
   * Paramètres partagés avec les nodes pendant la session.
   */
  protected Map<String, Object> fParams = Collections.synchronizedMap(new HashMap<String, Object>());

  /**
   * One slot per node, at the node's index in fNodes; null means that node reported no failure.
   */
  protected ILogMsg[] fErrors;
  protected int fCountErrors;
  /**
   * Sized to the node count for each step; waitNodes returns once every node has counted it down.
   */
  protected CountDownLatch fCountDown;
  protected volatile long fStarted = -1;
  /**
   * Stays -1 while the session is pending; isPending and the sender's "finished" output rely on
   * this.
   */
  protected volatile long fEnded = -1;
  /**
   * Holds the aggregated message from checkErrors(true) when nodes failed, otherwise the first
   * exception caught during locking.
   */
  protected volatile ILogMsg fFinalError;
  protected volatile EBackupInPlaceStep fCurrentStep;


  /**
   * Volatile because askForStop is called from another thread; callNodes checks it before each
   * node, and only during the lock step.
   */
  protected volatile boolean fStopAsked;

  public BackupInPlaceSession(SvcBackupInPlace pSvc, IBackupInPlaceNode[] pNodes) {
    fSvc = pSvc;
    fNodes = pNodes;
    fErrors = new ILogMsg[fNodes.length];
    fStarted = System.currentTimeMillis();
  }

  public long getStarted() {
    return fStarted;
  }

  public long getEnded() {
    return fEnded;
  }

  public ILogMsg getFinalError() {
    return fFinalError;
  }

  public ILogMsg[] getErrors() {
    return fErrors;
  }

  @Override
  public int getTimeoutForLockInMs() {
    return fSvc.getTimeoutForLockInMs();
  }

  @Override
  public Executor getExecutor() {
    return LangUtils.getThreadProvider();
  }

  @Override
  public Map<String, Object> getParams() {
    return fParams;
  }

  @Override
  public void stepDone(Object pNode) {
    fCountDown.countDown();
  }

  @Override
  public void stepFailed(Object pNode, ILogMsg pMsg) {
    fErrors[getIndex(pNode)] = pMsg;
    fCountErrors++;
    fCountDown.countDown();
  }

  /**
   * Méthode principale de la session effectuant :
   * <ol>
   * <li>Le verrouillage avec attente sur tous les nodes.
   * <li>Le déclenchement des synchronisations terminales
   * <li>Ou à défaut la libération des verrous posés.
   * </ol>
   */
  public void lockAndSynchDatas() {
    // Resets the start time so it marks the start of locking, not the construction of the session.
    fStarted = System.currentTimeMillis();
    try {
      try {
        prepareForNewStep(EBackupInPlaceStep.lockAndSynchDatas);
        callNodes(EBackupInPlaceStep.lockAndSynchDatas);
        waitNodes();
        checkErrors(true);
      } catch(Throwable e) {
        if(fFinalError == null) {
          fFinalError = LogMgr.getMessage(e);
        }
        // Any failure during locking, including an explicit stop, releases the locks on every node
        // before rethrowing, once every node has answered the lock step.
        awaitCurrentStep();
        prepareForNewStep(EBackupInPlaceStep.unlockDatas);
        callNodes(EBackupInPlaceStep.unlockDatas);
        waitNodes();
        checkErrors(false);
        throw e;
      }
    } catch(Throwable e) {
      // The session ends here only on failure, and the exception is not rethrown, so callers read
      // the outcome from isPending and getFinalError.
      fEnded = System.currentTimeMillis();
      LogMgr.removeException(e);
    }
  }

  public void unlockDatas() {
    try {
      if(!isPending()) return;
      prepareForNewStep(EBackupInPlaceStep.unlockDatas);
      callNodes(EBackupInPlaceStep.unlockDatas);
      waitNodes();
      checkErrors(true);
    } catch(Throwable e) {
      LogMgr.removeException(e);
    } finally {
      // Runs on every path, so a failed unlock still ends the session.
      fEnded = System.currentTimeMillis();
    }
  }

  public boolean isPending() {
    return fEnded == -1;
  }

  public void askForStop() {
    fStopAsked = true;
  }

  protected int getIndex(Object pNode) {
    for(int i = 0; i < fNodes.length; i++) {
      // Nodes are matched by identity, not equals.
      if(fNodes[i] == pNode) return i;
    }
    throw new ScException("Backup node unknown : " + pNode);
  }

  protected void waitNodes() {
    try {
      fCountDown.await();
    } catch(InterruptedException e) {
      Thread.interrupted();
      throw new ScException(getClass().getSimpleName() + " interrupted.");
    }
  }

  /**
   * Attaches each recorded node error to one summary message; on true it becomes the final error
   * and is thrown, on false it is only published.
   */
  protected void checkErrors(boolean pThrowException) {
    if(fCountErrors > 0) {
      LogMsg vMsg = new LogMsg(getClass().getSimpleName() + " failed. %s nodes failed : ", fCountErrors);
      for(int i = 0; i < fErrors.length; i++) {
        if(fErrors[i] != null) {
          vMsg.getFirstAncestorMsg().setParentMsg(fErrors[i]);
        }
      }
      if(pThrowException) {
        fFinalError = vMsg;
        throw LogMgr.newException(vMsg);
      } else {
        LogMgr.publishMessage(vMsg);
      }
    }
  }

  protected void callNodes(EBackupInPlaceStep pStep) {
    int vCalled = 0;
    for(IBackupInPlaceNode vNode : fNodes) {
      if(pStep == EBackupInPlaceStep.lockAndSynchDatas && fStopAsked) {
        for(int i = vCalled; i < fNodes.length; i++) {
          // Example: with 4 nodes and a stop seen before the third, vCalled is 2, so the two
          // uncalled nodes are counted down here and the latch waits only for the two nodes
          // already called.
          fCountDown.countDown();
        }
        throw new ScException("BackupInPlace explicitly stopped");
      }
      vCalled++;
      try {
        vNode.execBackupInPlace(pStep, this, this);
      } catch(Exception e) {
        stepFailed(vNode, LogMgr.getMessage(e));
      }
    }
  }

  private void awaitCurrentStep() {
    while(true) {
      try {
        fCountDown.await();
        return;
      } catch(InterruptedException e) {
        // Keep waiting: the next step must not start before every node answered this one.
      }
    }
  }

  protected void prepareForNewStep(EBackupInPlaceStep pStep) {
    int vSize = fErrors.length;
    // fErrors.length equals the node count, so the latch expects one answer per node.
    fCountDown = new CountDownLatch(vSize);
    fCurrentStep = pStep;
  }
}
