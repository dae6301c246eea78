/*
 * Sets out the contract for steps that the user self-management service builds from XML and runs
 * in sequence on a dialog, plus one result enum per action.
 */
package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Une étape d'une action du service SvcUserSelfMgr. Les résultats d'une action sont ceux de son
 * enum ; chacun a otherFailure.
 */
public interface IUserSelfMgrStep {

  /**
   * Marker shared by the per-action result enums, so a dialog can hold a result from any of them.
   */
  public interface IUserSelfMgrResult {
  }

  /**
   * Every enum here ends with otherFailure. USMStepBase.stop falls back to the last constant for
   * an unknown name, so new constants must go before it.
   */
  public enum EUserLoginResult implements IUserSelfMgrResult {
    logged, accountNotFound, accountDisabled, invalidPassword, obsoletPassword, invalidTicket, invalidField, permissionDenied, otherFailure
  }

  public enum EUserLogoutResult implements IUserSelfMgrResult {
    loggedOut, otherFailure
  }

  public enum EUserCheckFieldsResult implements IUserSelfMgrResult {
    ok, invalidField, otherFailure
  }

  public enum EUserCreateResult implements IUserSelfMgrResult {
    created, accountAlreadyExists, invalidField, permissionDenied, otherFailure
  }

  public enum EAskForUpdateUserResult implements IUserSelfMgrResult {
    accountNotFound, instructionsSent, permissionDenied, otherFailure
  }

  public enum EUserUpdateResult implements IUserSelfMgrResult {
    updated, accountNotFound, accountDisabled, invalidPassword, obsoletPassword, invalidToken, invalidField, permissionDenied, otherFailure
  }

  /**
   * @return false pour arrêter la suite des étapes.
   */
  boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog);

  /**
   * Runs once at configuration time; pParentHandler exposes the SAX reader so a step can read its
   * own child elements, as USMStepParent does.
   */
  void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes);

}
