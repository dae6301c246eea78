package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the step chains of each self-management action; each newDialog call gets its own dialog
 * over this shared configuration.
 */
public class SvcUserSelfMgr extends SvcBase {


  protected String fUserMgrSvcCd;

  /**
   * Each list stays null until its first step is added. The dialog picks its default action from
   * which lists are non-null, so never preset them to empty lists. Steps run in the order they
   * were added.
   */
  protected List<IUserSelfMgrStep> fLoginSteps;
  protected List<IUserSelfMgrStep> fLogoutSteps;
  protected List<IUserSelfMgrStep> fCheckFieldsSteps;
  protected List<IUserSelfMgrStep> fCreateUserSteps;
  protected List<IUserSelfMgrStep> fAskForUpdateSteps;
  protected List<IUserSelfMgrStep> fUpdateUserSteps;

  protected IUserMgr fUserMgr;

  public IUserMgr getUserMgr() {
    return fUserMgr;
  }

  public List<IUserSelfMgrStep> getLoginSteps() {
    return fLoginSteps;
  }

  public List<IUserSelfMgrStep> getLogoutSteps() {
    return fLogoutSteps;
  }

  public List<IUserSelfMgrStep> getCheckFieldsSteps() {
    return fCheckFieldsSteps;
  }

  public List<IUserSelfMgrStep> getCreateUserSteps() {
    return fCreateUserSteps;
  }

  public List<IUserSelfMgrStep> getAskForUpdateSteps() {
    return fAskForUpdateSteps;
  }

  public List<IUserSelfMgrStep> getUpdateUserSteps() {
    return fUpdateUserSteps;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcUserSelfMgrDialog(this);
  }

  /**
   * With a user-manager service code, that service must be an IUserMgrHandler or the cast fails.
   * Without one, the universe's own user manager is used. Dialogs look users up through fUserMgr,
   * so this must run first.
   */
  @Override
  public void initAndLinkSvcs() {
    if (fUserMgrSvcCd != null) {
      fUserMgr = ((IUserMgrHandler) getUniverse().getService(fUserMgrSvcCd)).getUserMgr();
    } else {
      fUserMgr = getUniverse().getUserMgr();
    }
  }

  public void addLoginStep(IUserSelfMgrStep pStep) {
    if (fLoginSteps == null) {
      fLoginSteps = new ArrayList<>();
    }
    fLoginSteps.add(pStep);
  }

  public void addLogoutStep(IUserSelfMgrStep pStep) {
    if (fLogoutSteps == null) {
      fLogoutSteps = new ArrayList<>();
    }
    fLogoutSteps.add(pStep);
  }

  public void addCheckFieldsStep(IUserSelfMgrStep pStep) {
    if (fCheckFieldsSteps == null) {
      fCheckFieldsSteps = new ArrayList<>();
    }
    fCheckFieldsSteps.add(pStep);
  }

  public void addCreateUserStep(IUserSelfMgrStep pStep) {
    if (fCreateUserSteps == null) {
      fCreateUserSteps = new ArrayList<>();
    }
    fCreateUserSteps.add(pStep);
  }

  public void addAskForUpdateStep(IUserSelfMgrStep pStep) {
    if (fAskForUpdateSteps == null) {
      fAskForUpdateSteps = new ArrayList<>();
    }
    fAskForUpdateSteps.add(pStep);
  }

  public void addUpdateUserStep(IUserSelfMgrStep pStep) {
    if (fUpdateUserSteps == null) {
      fUpdateUserSteps = new ArrayList<>();
    }
    fUpdateUserSteps.add(pStep);
  }

  public void setUserMgrSvcCd(String pUserMgrSvcCd) {
    fUserMgrSvcCd = pUserMgrSvcCd;
  }

}
