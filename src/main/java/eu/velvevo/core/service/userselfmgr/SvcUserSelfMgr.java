/*
 * Holds the setup of a user self-management service: one ordered list of steps per action (login,
 * logout, field check, creation, update request, update) and the user manager those steps work
 * against. The loader fills the lists through the add methods. initAndLinkSvcs resolves the user
 * manager, either from the service named by setUserMgrSvcCd or from the universe default, so it
 * has to run before any dialog calls getUserMgr. newDialog gives each request a
 * SvcUserSelfMgrDialog that reads these lists. The service also keeps one pending single-use token
 * per account in a concurrent map: newToken issues it and consumeToken checks it once.
 */
package eu.velvevo.core.service.userselfmgr;

import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserMgrHandler;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SvcUserSelfMgr extends SvcBase {


  /**
   * Code of the service that provides the user manager; when null, initAndLinkSvcs uses the
   * universe's own user manager instead.
   */
  protected String fUserMgrSvcCd;

  /**
   * Each step list stays null until its first step is added; a null list means the action is not
   * set up, which drives the dialog's default action and makes its step runner report that there
   * were no steps.
   */
  protected List<IUserSelfMgrStep> fLoginSteps;
  protected List<IUserSelfMgrStep> fLogoutSteps;
  protected List<IUserSelfMgrStep> fCheckFieldsSteps;
  protected List<IUserSelfMgrStep> fCreateUserSteps;
  protected List<IUserSelfMgrStep> fAskForUpdateSteps;
  protected List<IUserSelfMgrStep> fUpdateUserSteps;

  protected IUserMgr fUserMgr;

  /**
   * Shared by every instance of the service and used only to draw the token bytes.
   */
  protected static final SecureRandom sRandom = new SecureRandom();

  /**
   * Jetons en attente, par compte : {jeton, fin de validité}.
   */
  protected final Map<String, Object[]> fTokens = new ConcurrentHashMap<>();

  /**
   * @return un nouveau jeton pour ce compte (il remplace le précédent), valide pValidityInMs.
   */
  public String newToken(String pAccount, long pValidityInMs) {
    // 24 random bytes encode to exactly 32 URL-safe Base64 characters, since 24 is a multiple of 3
    // and padding is dropped anyway.
    byte[] vBytes = new byte[24];
    sRandom.nextBytes(vBytes);
    String vToken = Base64.getUrlEncoder().withoutPadding().encodeToString(vBytes);
    // The expiry is stored as an absolute time in milliseconds (a Long), and storing under the
    // account replaces any earlier token, so only the latest one can be consumed.
    fTokens.put(pAccount, new Object[] { vToken, System.currentTimeMillis() + pValidityInMs });
    return vToken;
  }

  /**
   * @return true si pToken est le jeton valide du compte, qui est alors consommé.
   */
  public boolean consumeToken(String pAccount, String pToken) {
    Object[] vToken = fTokens.get(pAccount);
    // An unknown account or a wrong token returns false and leaves the pending token in place.
    // remove(key, value) only succeeds if this same array is still mapped, so when two calls race,
    // or newToken replaced it meanwhile, at most one gets past this check.
    if (vToken == null || !vToken[0].equals(pToken) || !fTokens.remove(pAccount, vToken)) {
      return false;
    }
    // The token is removed before the expiry check, so a matching but expired token is used up and
    // still yields false; e.g. issued at t=1000 with validity 500, a call at t=1600 removes it and
    // returns false.
    return (Long) vToken[1] >= System.currentTimeMillis();
  }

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

  @Override
  public void initAndLinkSvcs() {
    if (fUserMgrSvcCd != null) {
      // The named service is cast to IUserMgrHandler; its user manager is fetched once here and
      // shared by all dialogs of this service.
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
