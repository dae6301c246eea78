/*
 * Runs one user-administration request: xExecuteDialog picks a branch by cdAction, checks that
 * branch's permission, then reads users or drives the manager's IUsersUpdater. Results are left in
 * fields for the dialog result object, which is SvcAdminUserSender unless the exec frame declares
 * one. Parameters come through setParam, setParamProps and setParamAccounts, filled by
 * SvcAdminUserReader by default, and must be set before executeDialog. An update failure lands in
 * one of three places: a missing updater or no signed-in user sets fError, a UserException sets
 * fUserUpdateException and fUserUpdateMsg, and other errors propagate.
 */
package eu.velvevo.core.service.adminuser;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialogue d'administration des users. Les cdAction :
 * <ul>
 * <li>CurrentUser (par défaut) : le user courant.
 * <li>Display : le user param (compte ou surnom) ; DisplaySet : ceux de accounts.
 * <li>List : les users, filtrés par les options (voir {@link SvcAdminUserSender}).
 * <li>Drop : supprime les users de accounts, puis liste les users.
 * <li>UpdateCurrentUser : applique au user courant ses noms, mail, mot de passe ou surnoms de props.
 * <li>Create, Update : crée ou met à jour le user param avec props.
 * </ul>
 * Le user créé ou mis à jour est rendu par getCurrentUser ; un refus du gestionnaire
 * (IUsersUpdater.UserException) par getUserUpdateException.
 */
public class SvcAdminUserDialog extends SvcDialogBase {

  public static final String CDACTION_CurrentUser = "CurrentUser";
  public static final String CDACTION_Display = "Display";
  public static final String CDACTION_DisplaySet = "DisplaySet";
  public static final String CDACTION_List = "List";
  public static final String CDACTION_Drop = "Drop";
  public static final String CDACTION_UpdateCurrentUser = "UpdateCurrentUser";
  public static final String CDACTION_Create = "Create";
  public static final String CDACTION_Update = "Update";

  /** Ce qu'un user peut changer de lui-même. */
  protected static final String[] CURRENTUSER_UPDATABLE = { IUser.PROP_lastName, IUser.PROP_firstName, IUser.PROP_email, IUser.PROP_password, IUser.PROP_nickNames };

  /**
   * Both stay null when the request lacks them, and each branch treats null as nothing given:
   * DisplaySet yields an empty map, Drop deletes nothing, and updates send an empty map.
   */
  protected Map<String, Object> fParamProps;
  protected String[] fParamAccounts;

  /**
   * Only the fields of the branch that ran are set; List, for instance, sets none of them.
   */
  protected IUser fCurrentUser;
  protected Map<String, IUser> fUsers;
  protected IUsersUpdater.UserException fUserUpdateException;
  protected ILogMsg fUserUpdateMsg;
  protected ILogMsg fError;

  public SvcAdminUserDialog(SvcAdminUser pService) {
    super(pService);
  }

  @Override
  public SvcAdminUser getService() {
    return (SvcAdminUser) fService;
  }

  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }

  public void setParamAccounts(String[] pParamAccounts) {
    fParamAccounts = pParamAccounts;
  }

  public IUser getCurrentUser() {
    return fCurrentUser;
  }

  public Map<String, IUser> getUsers() {
    return fUsers;
  }

  public IUsersUpdater.UserException getUserUpdateException() {
    return fUserUpdateException;
  }

  public ILogMsg getUserUpdateMsg() {
    return fUserUpdateMsg;
  }

  public ILogMsg getError() {
    return fError;
  }

  @Override
  protected String getDefaultCdAction() {
    return CDACTION_CurrentUser;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // A reader declared by the exec frame takes precedence; the shared SvcAdminUserReader is used
    // only when none is declared.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminUserReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcAdminUserSender.SINGLETON;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Falls back to CurrentUser, because setCdAction turns null or "" into null and
    // getDefaultCdAction here answers CurrentUser.
    String vCdAction = getCdAction();
    IUserMgr vUserMgr = getService().getUserMgr();
    if(CDACTION_CurrentUser.equals(vCdAction)) {
      // No permission is checked here: the branch only returns the user bound to the current
      // thread.
      fCurrentUser = ThreadUser.getUser();
    } else if(CDACTION_Display.equals(vCdAction)) {
      checkPermission(SvcAdminUser_Perms.list_users);
      fCurrentUser = UserUtils.getUserByNickOrAccount(getParam(), vUserMgr);
    } else if(CDACTION_DisplaySet.equals(vCdAction)) {
      checkPermission(SvcAdminUser_Perms.list_users);
      // LinkedHashMap keeps accounts in the given order, and each name keeps its key whatever the
      // lookup returns; a repeated name collapses to one entry.
      fUsers = new LinkedHashMap<>();
      if(fParamAccounts != null) {
        for(String vAccount : fParamAccounts)
          fUsers.put(vAccount, UserUtils.getUserByNickOrAccount(vAccount, vUserMgr));
      }
    } else if(CDACTION_List.equals(vCdAction)) {
      // List only checks the permission here and sets no result field.
      checkPermission(SvcAdminUser_Perms.list_users);
    } else if(CDACTION_Drop.equals(vCdAction)) {
      checkPermission(SvcAdminUser_Perms.delete_user);
      // Without an updater, getUpdater sets fError and nothing is deleted, yet the action still
      // returns normally.
      IUsersUpdater vUpdater = getUpdater(vUserMgr);
      if(vUpdater != null && fParamAccounts != null) {
        for(String vAccount : fParamAccounts)
          vUpdater.deleteUser(vAccount);
      }
    } else if(CDACTION_UpdateCurrentUser.equals(vCdAction)) {
      IUser vUser = ThreadUser.getUser();
      if(vUser == null || vUser.isAnonymous()) {
        fError = new LogMsg("No user signed in.");
      } else {
        Map<String, Object> vProps = new HashMap<>();
        // Only these keys are copied, and only when present in props: a key present with null is
        // sent as null, an absent key is not sent, and other keys are dropped, e.g. {email: x,
        // groups: y} sends {email: x}.
        for(String vKey : CURRENTUSER_UPDATABLE) {
          if(fParamProps != null && fParamProps.containsKey(vKey))
            vProps.put(vKey, fParamProps.get(vKey));
        }
        // The account comes from the signed-in user, not from param, so this path needs no admin
        // permission.
        updateUser(vUserMgr, vUser.getAccount(), vProps, false);
      }
    } else if(CDACTION_Create.equals(vCdAction)) {
      checkPermission(SvcAdminUser_Perms.create_user);
      updateUser(vUserMgr, getParam(), fParamProps, true);
    } else if(CDACTION_Update.equals(vCdAction)) {
      checkPermission(SvcAdminUser_Perms.update_user);
      // Update rejects an unknown account up front, while Create relies on createUser returning
      // false for an account already in use.
      if(vUserMgr.getUser(getParam()) == null)
        throw LogMgr.newException("User '%s' unknown.", getParam());
      updateUser(vUserMgr, getParam(), fParamProps, false);
    } else {
      // Unhandled actions reach the base, which throws with the action and service code.
      return super.xExecuteDialog();
    }
    return this;
  }

  /**
   * Crée ou met à jour le user, qui devient le user courant du dialogue.
   */
  protected void updateUser(IUserMgr pUserMgr, String pAccount, Map<String, Object> pProps, boolean pCreate) {
    // The updater is checked before the account, so with no updater an empty account ends with
    // fError, not an exception.
    IUsersUpdater vUpdater = getUpdater(pUserMgr);
    if(vUpdater == null)
      return;
    if(pAccount == null || pAccount.isEmpty())
      throw LogMgr.newException("No account given.");
    Map<String, Object> vProps = pProps != null ? pProps : new HashMap<>();
    try {
      if(pCreate) {
        // A false return means the account is taken; the wrapped conflict is thrown inside the
        // try, so the catch below decides by its unwrapped cause whether it is kept or rethrown.
        if(!vUpdater.createUser(pAccount, vProps))
          throw LogMgr.wrapMessage(new IUsersUpdater.NickConflictException(pAccount), "Account %s already used.", pAccount);
      } else {
        vUpdater.updateUser(pAccount, vProps);
      }
      // The user is reread from the manager after success; on failure fCurrentUser keeps its
      // previous value.
      fCurrentUser = pUserMgr.getUser(pAccount);
    } catch(RuntimeException e) {
      // Only a UserException, found after unwrapping tunneled wrappers, becomes a result; any
      // other runtime failure is rethrown unchanged.
      Throwable vCause = TunneledException.unwrap(e);
      if(!(vCause instanceof IUsersUpdater.UserException))
        throw e;
      fUserUpdateException = (IUsersUpdater.UserException) vCause;
      // Le message seul, sans la pile de l'exception.
      fUserUpdateMsg = new LogMsg("%s", LogMgr.getMessage(e).getDescription());
    }
  }

  protected IUsersUpdater getUpdater(IUserMgr pUserMgr) {
    // A null manager is handled like one that does not adapt to IUsersUpdater.
    IUsersUpdater vUpdater = pUserMgr != null ? pUserMgr.getAdapted(IUsersUpdater.class) : null;
    if(vUpdater == null)
      fError = new LogMsg("The user manager of the universe does not update users.");
    return vUpdater;
  }

  protected void checkPermission(IPermission pPermission) {
    // Permissions are enforced only under enhanced security; otherwise every guarded action runs
    // unchecked.
    if(ScSecurity.isEnhancedSecurity())
      getUniverse().checkPermission(pPermission);
  }

}
