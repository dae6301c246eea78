/*
 * Final CAS login step: opens a session for the user chosen by earlier steps, stores CAS data on
 * that session and has each configured exec frame add its session cookie to the dialog's cookie
 * list. It needs a processed user to have been set before it runs; without one it stops with the
 * account-not-found result. On success it records the logged result and returns true.
 */
package eu.velvevo.core.service.authcas;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.session.ISession;

import java.util.List;

import javax.servlet.http.Cookie;

import org.xml.sax.Attributes;

public class CreateSessionCASMainStep extends USMStepBase{
  
  protected String[] fExecFrames;
  
  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    SvcAuthCasDialog vDialog = (SvcAuthCasDialog)pDialog;
    // on crée la session et on ajoute le cookie à la liste des cookies à écrire
    IUser vUser = pDialog.getProcessedUser(); 
    if(vUser == null) return stopAccountNotFound(pDialog);
    ISession vSession = vDialog.getService().getSessionMgr().createSession(vUser);    
    // The service ticket is kept on the session so that logOutFromCasServer can later find and
    // close the session for that ticket.
    if(vDialog.getService().isSLOEnabled()){
      vSession.setExtraDatas(SvcAuthCas.KEY_SESSIONDATAS_casST, vDialog.getParamServiceTicket());
    }
    // Storing a volatile user on the session lets SvcAuthCas.getAdaptable return it later, since
    // such a user is not held by the user manager.
    if(vUser instanceof VolatileUser){
      vSession.setExtraDatas(SvcAuthCas.KEY_SESSIONDATAS_volatileUser, vUser);
    }
    List<Cookie> vCookies = pDialog.getCookiesToSet();
    // Frame codes come from the forExecFrames attribute; unknown frames and frames without an auth
    // connector are skipped.
    for(String vExecFr : fExecFrames){
      IExecFrameHttpServlet vExecFrame = (IExecFrameHttpServlet)pDialog.getUniverse().getExecFrame(vExecFr);
      if(vExecFrame != null && vExecFrame.getAuthConnector() != null){
        vExecFrame.getAuthConnector().setCookieSession(vCookies, vSession, pDialog.getParamRequest(), vExecFrame);
      }
    }
    pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.logged);
    return true;
  }
  
  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }

}
