/*
 * GetJob, the default action, looks up a job by the dialog parameter and keeps its handler for the
 * sender. Any other action goes to the base dialog.
 */
package eu.velvevo.core.service.executor;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.service.SvcDialogBase;

/**
 * Dialogue du service d'exécution. Action GetJob (par défaut) : l'état du job dont l'id est le
 * paramètre du dialogue.
 */
public class SvcExecutorDialog extends SvcDialogBase {

  public static final String CDACTION_GetJob = "GetJob";

  protected IJobHandler fJobHandler;

  public SvcExecutorDialog(SvcExecutor pService) {
    super(pService);
  }

  @Override
  public SvcExecutor getService() {
    return (SvcExecutor) fService;
  }

  public IJobHandler getJobHandler() {
    return fJobHandler;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_GetJob;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcExecutorSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    if(CDACTION_GetJob.equals(getCdAction())) {
      // The handler is kept in the field because SvcExecutorSender reads it after execution
      // through getJobHandler.
      fJobHandler = getService().getExecutor().getJobById(getParam());
      // An unknown id raises an error, so the sender is never reached with a null handler after
      // GetJob.
      if(fJobHandler == null)
        throw LogMgr.newException("Job '%s' not found.", getParam());
      return this;
    }
    return super.xExecuteDialog();
  }

}
