/*
 * Lets the action go on only if the universe accepts the configured permission; otherwise it stops
 * with permissionDenied.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.PermissionMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * &lt;checkPermission permission="code"/&gt; : le user courant a la permission, sinon
 * permissionDenied.
 */
public class CheckPermissionStep extends USMStepBase {

  /**
   * Resolved once at configuration from the global permission registry, and created there if
   * unknown.
   */
  protected IPermission fPermission;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    try {
      // A refusal arrives as a thrown ScSecurityError; any other exception is not caught and
      // leaves the step.
      pDialog.getUniverse().checkPermission(fPermission);
      return true;
    } catch(ScSecurityError e) {
      // Actions whose enum lacks permissionDenied (Logout, CheckFields, AskForUpdate has it)
      // record otherFailure instead.
      return stop(pDialog, "permissionDenied");
    }
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fPermission = PermissionMgr.GLOBAL.getOrCreate(pAttributes.getValue("permission"), null, IUser.PERM_APPLY_ON);
  }

}
