/*
 * Puts a fixed value, read at init with system properties replaced, into the user props to write
 * under fField, overwriting whatever earlier steps put there.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

/**
 * &lt;setUserField field="categ" value="..."/&gt; : fixe un champ à écrire du user.
 */
public class SetUserFieldStep extends USMStepBase {

  protected String fField;
  protected String fValue;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    pDialog.getOrCreateUserProps().put(fField, fValue);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fField = pAttributes.getValue("field");
    // The value is resolved once, when the configuration is loaded, not on each request, so every
    // execution writes the same string.
    fValue = FragmentSaxHandlerBase.replaceSystemProps(pAttributes.getValue("value"), pParentHandler.getContext());
  }

}
