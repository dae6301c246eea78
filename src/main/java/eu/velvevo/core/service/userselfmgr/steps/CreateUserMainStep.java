/*
 * Creates an account from the dialog's user props to write, through the user manager's
 * IUsersUpdater adapter. It then makes the new user the processed one and sets the main result to
 * created. Failures stop the step with invalidField, otherFailure or accountAlreadyExists.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.Map;

/**
 * &lt;createUser/&gt; : crée le compte (champ account du user, sinon des props de la requête) avec
 * les champs à écrire ; created, ou accountAlreadyExists.
 */
public class CreateUserMainStep extends USMStepBase {

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Map<String, Object> vProps = pDialog.getOrCreateUserProps();
    // The props to write take precedence over the request. A present but null account key in the
    // props is used as it is, and it then fails the check below instead of falling back to the
    // request.
    Object vAccount = vProps.containsKey(IUser.PROP_account) ? vProps.get(IUser.PROP_account) : pDialog.getParamProps().get(IUser.PROP_account);
    if(vAccount == null || vAccount.toString().isEmpty())
      return stopInvalidField(pDialog, IUser.PROP_account, "missing");
    IUserMgr vUserMgr = pDialog.getService().getUserMgr();
    IUsersUpdater vUpdater = vUserMgr.getAdapted(IUsersUpdater.class);
    if(vUpdater == null)
      return stop(pDialog, "otherFailure");
    if(!vUpdater.createUser(vAccount.toString(), vProps))
      return stop(pDialog, "accountAlreadyExists");
    pDialog.setProcessedUser(vUserMgr.getUser(vAccount.toString()));
    pDialog.setMainResult(IUserSelfMgrStep.EUserCreateResult.created);
    return true;
  }

}
