package eu.velvevo.core.service.userselfmgr;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;

import org.xml.sax.Attributes;

/**
 * Base des étapes : les arrêts avec un résultat nommé, pris dans l'enum de l'action en cours.
 */
public abstract class USMStepBase implements IUserSelfMgrStep {

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
  }

  protected boolean stopAccountNotFound(SvcUserSelfMgrDialog pDialog) {
    return stop(pDialog, "accountNotFound");
  }

  /**
   * Le champ pField est refusé pour pCause (résultat secondaire), résultat invalidField.
   */
  protected boolean stopInvalidField(SvcUserSelfMgrDialog pDialog, String pField, String pCause) {
    // Each call adds one entry to details; the main result then becomes invalidField.
    pDialog.addSecondaryResult(pField, pCause);
    return stop(pDialog, "invalidField");
  }

  /**
   * Fixe le résultat pResult de l'action (otherFailure si elle n'en a pas de ce nom) et arrête la
   * suite des étapes.
   */
  protected boolean stop(SvcUserSelfMgrDialog pDialog, String pResult) {
    IUserSelfMgrResult[] vResults;
    // String.valueOf turns a null action into "null", which falls to the default branch, giving
    // login results with no exception.
    switch(String.valueOf(pDialog.getCdAction())) {
    case SvcUserSelfMgrDialog.CDACTION_Logout:
      vResults = EUserLogoutResult.values();
      break;
    case SvcUserSelfMgrDialog.CDACTION_CheckFields:
      vResults = EUserCheckFieldsResult.values();
      break;
    case SvcUserSelfMgrDialog.CDACTION_Create:
      vResults = EUserCreateResult.values();
      break;
    case SvcUserSelfMgrDialog.CDACTION_AskForUpdate:
      vResults = EAskForUpdateUserResult.values();
      break;
    case SvcUserSelfMgrDialog.CDACTION_UpdateUser:
      vResults = EUserUpdateResult.values();
      break;
    default:
      vResults = EUserLoginResult.values();
    }
    // With no matching name the last constant is used, so each result enum keeps its catch-all
    // (otherFailure) last.
    IUserSelfMgrResult vResult = vResults[vResults.length - 1];
    for(IUserSelfMgrResult vValue : vResults) {
      if(vValue.toString().equals(pResult))
        vResult = vValue;
    }
    pDialog.setMainResult(vResult);
    // Always false, so a step can end with return stop(...) to halt the sequence.
    return false;
  }

}
