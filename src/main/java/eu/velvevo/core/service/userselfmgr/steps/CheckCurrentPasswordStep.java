/*
 * Checks the current-password field of the request against the processed user's password. Without
 * a user it stops with accountNotFound; on a mismatch it stops with the cause the user returns.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * &lt;checkCurrentPassword field="currentPassword"/&gt; : le champ est le mot de passe du user
 * traité ; sinon la cause du refus (invalidPassword...).
 */
public class CheckCurrentPasswordStep extends USMStepBase {

  protected String fField;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    if(vUser == null)
      return stopAccountNotFound(pDialog);
    Object vPassword = pDialog.getParamProps().get(fField);
    // A missing field counts as invalidPassword without calling checkPassword; otherwise a null
    // cause means the password matches.
    IUser.EInvalidAuthCause vCause = vPassword != null ? vUser.checkPassword(vPassword.toString()) : IUser.EInvalidAuthCause.invalidPassword;
    // The cause name must match a constant of the action's enum, or stop records otherFailure;
    // e.g. invalidPassword stays invalidPassword under UpdateUser but becomes otherFailure under
    // CheckFields.
    return vCause == null || stop(pDialog, vCause.name());
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vField = pAttributes.getValue("field");
    // Defaults to the currentPassword prop when no field attribute is given.
    fField = vField != null ? vField : "currentPassword";
  }

}
