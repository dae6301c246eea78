/*
 * Asks the service for a new token tied to the processed user's account and valid for
 * fValidityInMs. It stores the token in the user props to write under fField, so later steps such
 * as sendMail can use it. Without a processed user, the step stops through stopAccountNotFound.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * &lt;generateToken field="token" validityInMin="60"/&gt; : un nouveau jeton du service pour le
 * user traité, mis dans les champs du user (pour sendMail : ${token}) ; checkToken le vérifie.
 */
public class GenerateTokenStep extends USMStepBase {

  protected String fField;
  protected long fValidityInMs;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    if(vUser == null)
      return stopAccountNotFound(pDialog);
    pDialog.getOrCreateUserProps().put(fField, pDialog.getService().newToken(vUser.getAccount(), fValidityInMs));
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vField = pAttributes.getValue("field");
    fField = vField != null ? vField : "token";
    // Turns minutes into milliseconds, with a default of 60: 60 minutes gives 3,600,000 ms. The
    // long literal keeps the multiplication in long arithmetic.
    fValidityInMs = ObjectConverter.getLong(pAttributes.getValue("validityInMin"), 60) * 60000L;
  }

}
