/*
 * Copies each listed field from the request parameters into the dialog's map of user props to
 * write, skipping fields the request lacks. Later steps such as createUser and updateUser read
 * that same map.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * &lt;copyUserFields fields="account,email,password"/&gt; : copie ces champs des props de la
 * requête, s'ils y sont, dans les champs à écrire du user.
 */
public class CopyUserFieldsStep extends USMStepBase {

  protected String[] fFields;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    Map<String, Object> vParams = pDialog.getParamProps();
    for(String vField : fFields) {
      // Testing with containsKey rather than for null means a parameter that is present with a
      // null value is still copied, and it overwrites any earlier value in the map.
      if(vParams.containsKey(vField))
        pDialog.getOrCreateUserProps().put(vField, vParams.get(vField));
    }
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fFields = ObjectConverter.getStringList(pAttributes.getValue("fields"));
  }

}
