package eu.velvevo.core.service;

import eu.velvevo.commons.actlog.IActLogType;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.universe.IUniverse;

/**
 * Base des dialogues de service. L'action demandée (cdAction) est celle par défaut si la requête
 * n'en donne pas ; une action que xExecuteDialog ne traite pas est une erreur.
 */
public abstract class SvcDialogBase implements ISvcDialog {

  public static final IActLogType ACTLOGTYPE_svcDialog = IActLogType.newType("svcDialog");

  protected IService fService;

  protected String fCdAction;

  protected String fParam;

  public SvcDialogBase(IService pService) {
    fService = pService;
  }

  @Override
  public IService getService() {
    return fService;
  }

  @Override
  public IUniverse getUniverse() {
    return fService.getUniverse();
  }

  @Override
  public String getCdAction() {
    // This is null when neither the request nor a default gives an action; xExecuteDialog then
    // reports 'null' as the unknown action.
    return fCdAction != null ? fCdAction : getDefaultCdAction();
  }

  @Override
  public void setCdAction(String pCdAction) {
    // An empty action counts as none, so getCdAction falls back to the default.
    fCdAction = pCdAction != null && pCdAction.length() > 0 ? pCdAction : null;
  }

  /**
   * @return le paramètre principal de la requête.
   */
  public String getParam() {
    return fParam;
  }

  public void setParam(String pParam) {
    fParam = pParam;
  }

  /**
   * @return la variable pKey du dialogue (à surcharger), null par défaut.
   */
  public Object getVar(String pKey) {
    return null;
  }

  protected String getDefaultCdAction() {
    return null;
  }

  @Override
  public IDialog executeDialog() throws Exception {
    return xExecuteDialog();
  }

  /**
   * À surcharger pour traiter les actions du dialogue ; les actions non traitées sont passées ici.
   */
  protected IDialog xExecuteDialog() throws Exception {
    // Any action a subclass does not handle ends here, and this always throws.
    throw LogMgr.newException("Dialog action unknown : '%s' in service '%s'.", getCdAction(), fService.getSvcCode());
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // The frame's declaration is returned unchanged; subclasses supply a fallback for null.
    return pDeclaredInExecFrame;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame;
  }

}
