/*
 * Writes the user props to write into the processed user's account through the user manager's
 * IUsersUpdater adapter, then sets the main result to updated. It stops with account not found
 * when there is no processed user, and with otherFailure when there is no adapter.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

/**
 * &lt;updateUser/&gt; : écrit les champs à écrire dans le user traité ; updated.
 */
public class UpdateUserMainStep extends USMStepBase {

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    if(vUser == null)
      return stopAccountNotFound(pDialog);
    IUsersUpdater vUpdater = pDialog.getService().getUserMgr().getAdapted(IUsersUpdater.class);
    if(vUpdater == null)
      return stop(pDialog, "otherFailure");
    vUpdater.updateUser(vUser.getAccount(), pDialog.getOrCreateUserProps());
    pDialog.setMainResult(IUserSelfMgrStep.EUserUpdateResult.updated);
    return true;
  }

}
