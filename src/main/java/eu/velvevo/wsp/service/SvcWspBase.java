package eu.velvevo.wsp.service;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wsp.repos.IRepositoryHandler;

/**
 * Base des services sur les ateliers d'un dépôt : le dépôt est celui du service de code
 * fReposSvcCode, résolu à l'initialisation.
 */
public abstract class SvcWspBase extends SvcBase {

  /**
   * Set by the loader. It is only looked up in initAndLinkSvcs.
   */
  protected String fReposSvcCode;

  protected IRepositoryHandler fRepositoryHandler;

  public void setReposSvcCode(String pReposSvcCode) {
    fReposSvcCode = pReposSvcCode;
  }

  /**
   * @return le dépôt des ateliers pour ce dialogue.
   */
  public IRepository getRepository(IDialog pDialog) {
    // The dialog is not consulted: every dialog gets the same repository. It is null until
    // initAndLinkSvcs has run.
    return fRepositoryHandler.getRepository();
  }

  @Override
  public void initAndLinkSvcs() {
    // Fails at link time when the code is missing or names a service that is not a repository
    // handler.
    IService vSvc = getUniverse().getService(fReposSvcCode);
    if(!(vSvc instanceof IRepositoryHandler))
      throw new ScException("Repository service '" + fReposSvcCode + "' not found for service " + getSvcCode());
    fRepositoryHandler = (IRepositoryHandler) vSvc;
  }

}
