/*
 * Holds an executor and its job storage, both set by the loader before startSvc. Starting puts the
 * universe in the executor's environment and then starts the executor on the storage; stopping
 * stops the executor. Interface lookups are passed on to the storage.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.core.executor.IExecutor;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobStorage;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.Collections;

/**
 * Service d'exécution de jobs : un executor et son stockage, démarrés avec l'univers. Les
 * interfaces du stockage (IJobFinder, IBackupNode, IBackupInPlaceNode...) sont passées par
 * getAdapted.
 */
public class SvcExecutor extends SvcBase implements ISvcExecutor {

  protected IExecutor fExecutor;

  protected IJobStorage fJobStorage;

  @Override
  public IExecutor getExecutor() {
    return fExecutor;
  }

  public void setExecutor(IExecutor pExecutor) {
    fExecutor = pExecutor;
  }

  public IJobStorage getJobStorage() {
    return fJobStorage;
  }

  public void setJobStorage(IJobStorage pJobStorage) {
    fJobStorage = pJobStorage;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // With no storage set, no interface can be adapted and null is returned.
    return fJobStorage != null ? fJobStorage.getAdapted(pInterface) : null;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcExecutorDialog(this);
  }

  @Override
  public void startSvc() {
    // The environment is set before startExecutor so that jobs find the universe under
    // ENVKEY_ScUniverse from their first run.
    fExecutor.setEnvironment(Collections.singletonMap(IJob.ENVKEY_ScUniverse, getUniverse()));
    fExecutor.startExecutor(fJobStorage);
  }

  @Override
  public void stopSvc() {
    fExecutor.stopExecutor();
  }

}
