/*
 * Builds an in-memory VolatileUser from the properties gathered by earlier steps and makes it the
 * dialog's processed user. Its class may be set through the userClass XML attribute, which is
 * loaded once while the configuration is read; without it the base VolatileUser is used.
 */
package eu.velvevo.core.service.authcas;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;

import org.xml.sax.Attributes;

public class NewVolatileUserStep extends USMStepBase {

  protected Class<? extends VolatileUser> fUserClass;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog)pDialog;
    VolatileUser vUser;
    try{
      // newInstance needs an accessible no-argument constructor; any failure, including a
      // configured class that is not a VolatileUser, is rethrown as an unchecked
      // TunneledException.
      vUser = fUserClass != null ? fUserClass.newInstance() : new VolatileUser();
    }catch(Exception e){
      throw TunneledException.wrap(e);
    }
    vUser.initUser(vDialog.getOrCreateUserProps(), vDialog);
    vDialog.setProcessedUser(vUser);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    super.initFromXml(pSvc, pParentHandler, pContextResolver, pAttributes);
    String vUserClass = pAttributes.getValue("userClass");
    if(vUserClass != null){
      try{
        // A missing class fails at configuration time, wrapped the same way.
        fUserClass = (Class)Class.forName(vUserClass);
      }catch(ClassNotFoundException e){
        throw TunneledException.wrap(e);
      }
    }
  }
}
