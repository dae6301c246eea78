/*
 * Authenticates the processed user against the password read from request parameter fField. It
 * then opens a session through the session-manager service named by sessionMgr and sets the
 * session cookie on each listed frame that is an HTTP servlet frame with an auth connector. A
 * missing user, a user of another type or a failed check stops the step; success sets the main
 * result to logged.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgrHandler;

import org.xml.sax.Attributes;

/**
 * &lt;login sessionMgr="sessionMgr" forExecFrames="svc" field="password"/&gt; : le mot de passe du
 * user traité est vérifié (sinon la cause du refus), puis une session est ouverte et son cookie
 * posé pour chaque cadre d'exécution listé ; logged.
 */
public class LoginMainStep extends USMStepBase {

  protected String fField;
  protected String fSessionMgrSvcCd;
  protected String[] fExecFrames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    IUser vUser = pDialog.getProcessedUser();
    // Only users of type user may log in. Any other type is reported as account not found rather
    // than with a cause of its own.
    if(vUser == null || vUser.getUserType() != IUser.EUserType.user)
      return stopAccountNotFound(pDialog);
    Object vPassword = pDialog.getParamProps().get(fField);
    // A missing parameter counts as invalidPassword without calling checkPassword; otherwise a
    // null cause from checkPassword means success.
    IUser.EInvalidAuthCause vCause = vPassword != null ? vUser.checkPassword(vPassword.toString()) : IUser.EInvalidAuthCause.invalidPassword;
    if(vCause != null)
      return stop(pDialog, vCause.name());
    // The service under fSessionMgrSvcCd is cast to ISessionMgrHandler, so it must exist and
    // implement that interface.
    ISession vSession = ((ISessionMgrHandler) pDialog.getUniverse().getService(fSessionMgrSvcCd)).getSessionMgr().createSession(vUser);
    for(String vCode : fExecFrames) {
      IExecFrame vExecFrame = pDialog.getUniverse().getExecFrame(vCode);
      // Frames that are unknown, that are not HTTP servlet frames or that have no auth connector
      // are skipped without a message, and the login still succeeds.
      if(vExecFrame instanceof IExecFrameHttpServlet && ((IExecFrameHttpServlet) vExecFrame).getAuthConnector() != null)
        ((IExecFrameHttpServlet) vExecFrame).getAuthConnector().setCookieSession(pDialog.getCookiesToSet(), vSession, pDialog.getParamRequest(), (IExecFrameHttpServlet) vExecFrame);
    }
    pDialog.setMainResult(IUserSelfMgrStep.EUserLoginResult.logged);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    String vField = pAttributes.getValue("field");
    fField = vField != null ? vField : IUser.PROP_password;
    fSessionMgrSvcCd = pAttributes.getValue("sessionMgr");
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }

}
