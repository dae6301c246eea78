/*
 * Requires a processed user and a token prop in the request that the service accepts for that
 * user's account through consumeToken. Otherwise the action stops with accountNotFound or
 * invalidToken.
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
 * &lt;checkToken field="token"/&gt; : le champ des props de la requête est le jeton valide du user
 * traité (generateToken), qui est consommé ; sinon invalidToken.
 */
public class CheckTokenStep extends USMStepBase {

  protected String fField;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    if(vUser == null)
      return stopAccountNotFound(pDialog);
    Object vToken = pDialog.getParamProps().get(fField);
    // A missing token stops before consumeToken is called. invalidToken exists only in
    // EUserUpdateResult, so under any other action stop records otherFailure.
    if(vToken == null || !pDialog.getService().consumeToken(vUser.getAccount(), vToken.toString()))
      return stop(pDialog, "invalidToken");
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vField = pAttributes.getValue("field");
    // Defaults to the token prop when no field attribute is given.
    fField = vField != null ? vField : "token";
  }

}
