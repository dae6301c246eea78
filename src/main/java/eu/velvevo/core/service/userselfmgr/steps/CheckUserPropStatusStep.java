/*
 * Checks each field named in the fields attribute against the processed user's property status,
 * and stops at the first field whose status is neither null nor updatable, passing that status
 * name to stopInvalidField. initFromXml must run first, because it fills fFields with keys
 * declared through UserProps.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserProps;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * &lt;checkUserPropStatus fields="password,email"/&gt; : chacun de ces champs du user traité peut
 * être changé ici, sinon invalidField avec son statut (readOnly, notManaged).
 */
public class CheckUserPropStatusStep extends USMStepBase {

  /**
   * Holds the keys returned by UserProps.declareUserPropKey, in attribute order;
   * execUserSelfMgrStep iterates it, so it must be non-null.
   */
  protected String[] fFields;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    if(vUser == null)
      return stopAccountNotFound(pDialog);
    for(String vField : fFields) {
      IUser.EPropertyStatus vStatus = vUser.getPropertyStatus(vField);
      // A null status lets the field pass, just as updatable does. Any other value ends the loop
      // at that field, so later fields are not checked.
      if(vStatus != null && vStatus != IUser.EPropertyStatus.updatable)
        return stopInvalidField(pDialog, vField, vStatus.name());
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fFields = ObjectConverter.getStringList(pAttributes.getValue("fields"));
    // Les clés des users sont comparées par identité.
    for(int i = 0; i < fFields.length; i++)
      fFields[i] = UserProps.declareUserPropKey(fFields[i]);
  }

}
