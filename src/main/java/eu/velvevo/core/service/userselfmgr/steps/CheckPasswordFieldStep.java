package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;

import org.xml.sax.Attributes;

/**
 * &lt;checkPasswordField field="password" minLength="8" confirmField="..."/&gt; : comme
 * checkUserField (requis par défaut), et le mot de passe a au moins minLength caractères (tooShort)
 * et vaut le champ de confirmation s'il est déclaré (notConfirmed).
 */
public class CheckPasswordFieldStep extends CheckUserFieldStep {

  protected int fMinLength;
  protected String fConfirmField;

  @Override
  protected boolean checkValue(SvcUserSelfMgrDialog pDialog, String pValue) {
    // Runs only after presence and pattern pass. minLength defaults to 1, so any non-empty value
    // passes when it is not set.
    if(pValue.length() < fMinLength)
      return stopInvalidField(pDialog, fField, "tooShort");
    // Compared with the raw prop value; without confirmField there is no check.
    if(fConfirmField != null && !pValue.equals(pDialog.getParamProps().get(fConfirmField)))
      return stopInvalidField(pDialog, fField, "notConfirmed");
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
    if(fField == null)
      fField = IUser.PROP_password;
    // Unlike checkUserField, the field is required unless set to "false".
    fRequired = !"false".equals(pAttributes.getValue("required"));
    fMinLength = ObjectConverter.getInt(pAttributes.getValue("minLength"), 1);
    fConfirmField = pAttributes.getValue("confirmField");
  }

}
