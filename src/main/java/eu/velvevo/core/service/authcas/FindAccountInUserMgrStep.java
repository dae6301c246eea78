/*
 * Looks up the CAS-logged account in the service's user manager. A found user becomes the
 * processed user and the "found" child steps run; otherwise the "notFound" children run, and their
 * result is returned.
 */
package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepParent;

public class FindAccountInUserMgrStep extends USMStepParent{

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog)pDialog;
    IUser vUser = vDialog.getService().getUserMgr().getUser(vDialog.getLoggedAccount());
    if(vUser != null){
      pDialog.setProcessedUser(vUser);
      return executeChildrenStep("found", pDialog);
    }else{
      return executeChildrenStep("notFound", pDialog);
    }
  }
  
}
