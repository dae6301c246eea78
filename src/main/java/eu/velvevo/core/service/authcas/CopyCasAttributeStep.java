/*
 * Step of the user self-management flow that copies one CAS attribute into the pending user
 * properties under a configured field name. initFromXml reads both names from the step's XML
 * attributes. When run, the step skips an absent attribute and always returns true, so the flow
 * continues.
 */
package eu.velvevo.core.service.authcas;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class CopyCasAttributeStep extends USMStepBase{
  
  protected String fCasName;
  protected String fUserFieldName;
  
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog)pDialog;
    // The value is cast to String, so a non-String attribute throws ClassCastException.
    String vValue = (String)vDialog.getCasAttributes().get(fCasName);
    if(vValue != null){
      vDialog.getOrCreateUserProps().put(fUserFieldName, vValue);
    }
    return true;
  }
  
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fCasName = pAttributes.getValue("casName");
    fUserFieldName = pAttributes.getValue("userFieldName");
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
  }

}
