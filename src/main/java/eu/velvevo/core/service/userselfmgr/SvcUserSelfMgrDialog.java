/*
 * Carries one request to the user self-management service: it picks an action, runs that action's
 * configured steps in order against itself, and keeps the outcome for the response sender. Steps
 * read the input through getParamProps and getParamRequest, gather the fields to write in the user
 * props map, and report through setMainResult, addSecondaryResult and getCookiesToSet.
 * xExecuteDialog resets the user props before login, logout, create and update. It fills in a
 * failure result when no step set one, and turns any exception into a failure result plus a
 * message readable through getError. The processed user is looked up lazily and cached once found.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.ISenderHttpResponse;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SvcUserSelfMgrDialog extends SvcDialogBase {

  public static final String CDACTION_CheckFreeAccount = "CheckFreeAccount";
  public static final String CDACTION_Login = "Login";
  public static final String CDACTION_Logout = "Logout";
  public static final String CDACTION_Create = "Create";
  public static final String CDACTION_CheckFields = "CheckFields";
  public static final String CDACTION_AskForUpdate = "AskForUpdate";
  public static final String CDACTION_UpdateUser = "UpdateUser";

  /**
   * Input fields of the request; getProcessedUser reads the account or nick here first, and the
   * activity log records the map under "props".
   */
  protected Map<String, Object> fParamProps;
  protected HttpServletRequest fParamRequest;


  /**
   * Fields gathered by the steps; a new map is made before each action that writes a user, and
   * otherwise on demand through getOrCreateUserProps.
   */
  protected Map<String, Object> fUserProps;

  /**
   * Cached result of getProcessedUser; it stays null while no user is found, so the lookup runs
   * again on the next call.
   */
  protected IUser fProcessedUser;

  protected IUserSelfMgrStep.IUserSelfMgrResult fMainResult;
  protected Map<String, Object> fSecondaryResults;

  /**
   * Created on the first call to getCookiesToSet; hasCookiesToSet tests it without creating it.
   */
  protected List<Cookie> fCookiesToSet;

  /**
   * Set only by the CheckFreeAccount action and false otherwise.
   */
  protected boolean fAccountFree;

  protected ILogMsg fMessageException;

  public SvcUserSelfMgrDialog(SvcUserSelfMgr pService) {
    super(pService);
  }

  @Override
  public SvcUserSelfMgr getService() {
    return (SvcUserSelfMgr) fService;
  }

  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Uses the service's own reader when the exec frame declares none.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSelfMgrReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // si on a déjà un résultat Servlet on le renvoie directement, sinon on construit le notre
    if (fMainResult instanceof ISenderHttpResponse) {
      return fMainResult;
    }
    // Otherwise a sender declared by the exec frame takes precedence over the service's default
    // sender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcUserSelfMgrSender.SINGLETON;
  }

  @Override
  public Object getVar(String pKey) {
    // A "user:xxx" key reads a property of the processed user. substring(5) drops the
    // five-character prefix, e.g. "user:nick" gives "nick". This may trigger the lookup in
    // getProcessedUser. The key is interned: user keys are compared by identity.
    if (pKey.startsWith("user:")) { // propriété de l'utilisateur traité
      return UserUtils.getProperty(UserProps.declareUserPropKey(pKey.substring(5)), getProcessedUser());
    }
    return super.getVar(pKey);
  }

  @ActLogField(value = "props")
  public Map<String, Object> getParamProps() {
    return fParamProps;
  }

  public void setParamProps(Map<String, Object> pParamProps) {
    fParamProps = pParamProps;
  }

  public HttpServletRequest getParamRequest() {
    return fParamRequest;
  }

  public void setParamRequest(HttpServletRequest pParamRequest) {
    fParamRequest = pParamRequest;
  }

  @Override
  protected String getDefaultCdAction() {
    // Picks the first action that has steps, in this order: Login, Logout, CheckFields,
    // AskForUpdate, UpdateUser, Create; e.g. a service with only update and create steps defaults
    // to UpdateUser. With no steps at all, CheckFreeAccount is the default.
    SvcUserSelfMgr vSvc = (SvcUserSelfMgr) fService;
    if (vSvc.getLoginSteps() != null) {
      return CDACTION_Login;
    }
    if (vSvc.getLogoutSteps() != null) {
      return CDACTION_Logout;
    }
    if (vSvc.getCheckFieldsSteps() != null) {
      return CDACTION_CheckFields;
    }
    if (vSvc.getAskForUpdateSteps() != null) {
      return CDACTION_AskForUpdate;
    }
    if (vSvc.getUpdateUserSteps() != null) {
      return CDACTION_UpdateUser;
    }
    if (vSvc.getCreateUserSteps() != null) {
      return CDACTION_Create;
    }
    return CDACTION_CheckFreeAccount;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    IDialog vResult = this;
    String vCdAction = getCdAction();

    // The account counts as free when no user matches the dialog parameter as nick or as account.
    if (CDACTION_CheckFreeAccount.equals(vCdAction)) {
      // Le user est en param du dialogue et vaut le compte ou le nickname
      fAccountFree = UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr()) == null;

    } else if (CDACTION_Login.equals(vCdAction)) {
      try {
        // A new map on each run, so fields from an earlier run of this dialog do not carry over.
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLoginSteps());
        // Logged only when the steps ran without throwing; the exception path below skips the
        // activity log.
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        // The return of xExecuteSteps is ignored here: a missing or empty step list, or steps that
        // never set a result, all end as otherFailure.
        if (fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EUserLoginResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }

    } else if (CDACTION_Logout.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getLogoutSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserLogoutResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EUserLogoutResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_CheckFields.equals(vCdAction)) {
      try {
        // Here the return of xExecuteSteps matters: with no steps the result is otherFailure,
        // otherwise ok unless a step set its own result. The user props are not reset for this
        // action.
        if (xExecuteSteps(getService().getCheckFieldsSteps())) {
          if (fMainResult == null) {
            fMainResult = IUserSelfMgrStep.EUserCheckFieldsResult.ok;
          }
        } else {
          fMainResult = IUserSelfMgrStep.EUserCheckFieldsResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EUserCheckFieldsResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }

    } else if (CDACTION_Create.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getCreateUserSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserCreateResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EUserCreateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_AskForUpdate.equals(vCdAction)) {
      try {
        // The user is resolved from the dialog parameter before any step runs; if none matches,
        // the steps are skipped and the result is accountNotFound.
        fProcessedUser = UserUtils.getUserByNickOrAccount(getParam(), getService().getUserMgr());
        if (fProcessedUser == null) {
          fMainResult = IUserSelfMgrStep.EAskForUpdateUserResult.accountNotFound;
        } else {
          if (xExecuteSteps(getService().getAskForUpdateSteps())) {
            if (fMainResult == null) {
              fMainResult = IUserSelfMgrStep.EAskForUpdateUserResult.instructionsSent;
            }
          } else {
            fMainResult = IUserSelfMgrStep.EAskForUpdateUserResult.otherFailure;
          }
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EAskForUpdateUserResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else if (CDACTION_UpdateUser.equals(vCdAction)) {
      try {
        fUserProps = new HashMap<>();
        xExecuteSteps(getService().getUpdateUserSteps());
        getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
        if (fMainResult == null) {
          fMainResult = IUserSelfMgrStep.EUserUpdateResult.otherFailure;
        }
      } catch (Exception e) {
        fMainResult = IUserSelfMgrStep.EUserUpdateResult.otherFailure;
        fMessageException = LogMgr.getMessage(e);
      }
    } else {
      // Any other action code is handled by the base dialog.
      vResult = super.xExecuteDialog();
    }

    return vResult;
  }

  /**
   * Runs the steps in order and stops at the first one that returns false. The return value only
   * tells whether there was at least one step, not whether they all passed: a list whose first
   * step fails still gives true.
   */
  protected boolean xExecuteSteps(List<IUserSelfMgrStep> pSteps) {
    if (pSteps != null && !pSteps.isEmpty()) {
      for (IUserSelfMgrStep vStep : pSteps) {
        if (!vStep.execUserSelfMgrStep(this)) {
          break;
        }
      }
      return true;
    }
    return false;
  }

  public Map<String, Object> getUserProps() {
    return fUserProps;
  }

  /**
   * Les champs à écrire dans le user, créés au besoin (les actions CheckFields et AskForUpdate n'en
   * ont pas au départ).
   */
  public Map<String, Object> getOrCreateUserProps() {
    if (fUserProps == null) {
      fUserProps = new HashMap<>();
    }
    return fUserProps;
  }

  @ActLogField(value = "result")
  public IUserSelfMgrStep.IUserSelfMgrResult getMainResult() {
    return fMainResult;
  }

  public void setMainResult(IUserSelfMgrStep.IUserSelfMgrResult pMainResult) {
    fMainResult = pMainResult;
  }

  public Map<String, Object> getSecondaryResults() {
    return fSecondaryResults;
  }

  @SuppressWarnings("unchecked")
  public <T> T getSecondaryResult(String pKey) {
    // Gives null when no secondary result was ever added; the cast is unchecked, so a wrong T
    // fails only where the caller uses the value.
    return fSecondaryResults == null ? null : (T) fSecondaryResults.get(pKey);
  }

  public void addSecondaryResult(String pKey, Object pSecondResult) {
    if (fSecondaryResults == null) {
      fSecondaryResults = new HashMap<>();
    }
    fSecondaryResults.put(pKey, pSecondResult);
  }

  public boolean hasCookiesToSet() {
    return fCookiesToSet != null && !fCookiesToSet.isEmpty();
  }

  public List<Cookie> getCookiesToSet() {
    if (fCookiesToSet == null) {
      fCookiesToSet = new ArrayList<>();
    }
    return fCookiesToSet;
  }

  public IUser getProcessedUser() {
    if (fProcessedUser == null) { // On cherche d'abord le user par son compte (params puis props)
      // Lookup order: account from the params, account from the user props, then nick-or-account
      // from the params, then from the user props; the first hit is cached. fParamProps must be
      // set before this runs, since it is read without a null check.
      String vAccount = (String) fParamProps.get(IUser.PROP_account);
      if (vAccount == null && fUserProps != null) {
        vAccount = (String) fUserProps.get(IUser.PROP_account);
      }
      if (vAccount != null) {
        // If the account given finds nobody, the nick-or-account search below still runs.
        fProcessedUser = getService().getUserMgr().getUser(vAccount);
      }
      if (fProcessedUser == null) { // Sinon, on cherche le user par son nick ou son compte
        String vAccountOrNick = (String) fParamProps.get(IUser.PROP_nickOrAccount);
        if (vAccountOrNick == null && fUserProps != null) {
          vAccountOrNick = (String) fUserProps.get(IUser.PROP_nickOrAccount);
        }
        if (vAccountOrNick != null) {
          fProcessedUser = UserUtils.getUserByNickOrAccount(vAccountOrNick, getService().getUserMgr());
        }
      }
    }
    return fProcessedUser;

  }

  public void setProcessedUser(IUser pProcessedUser) {
    fProcessedUser = pProcessedUser;
  }

  public boolean isAccountFree() {
    return fAccountFree;
  }

  public ILogMsg getError() {
    return fMessageException;
  }
}
