/*
 * For each execution frame listed in forExecFrames, finds the request's session through the
 * frame's auth connector, closes it if there is one, and resets the session cookie. Frames without
 * a connector are skipped. The main result is set to loggedOut in every case, even when no session
 * was found.
 */
package eu.velvevo.core.service.userselfmgr.steps;

import com.velvevo.m.co.donnee.IDataResolver;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.execframe.httpservlet.HttpAuthConnector;
import eu.velvevo.core.execframe.httpservlet.IExecFrameHttpServlet;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgr;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;
import eu.velvevo.core.service.userselfmgr.USMStepBase;
import eu.velvevo.core.session.ISession;

import org.xml.sax.Attributes;

/**
 * &lt;logout forExecFrames="svc"/&gt; : ferme la session de la requête pour chaque cadre listé et
 * efface son cookie ; loggedOut.
 */
public class LogoutMainStep extends USMStepBase {

  protected String[] fExecFrames;

  @Override
  public boolean execUserSelfMgrStep(SvcUserSelfMgrDialog pDialog) {
    for(String vCode : fExecFrames) {
      IExecFrame vExecFrame = pDialog.getUniverse().getExecFrame(vCode);
      HttpAuthConnector vConnector = vExecFrame instanceof IExecFrameHttpServlet ? ((IExecFrameHttpServlet) vExecFrame).getAuthConnector() : null;
      if(vConnector != null) {
        ISession vSession = vConnector.findSession(pDialog.getParamRequest(), (IExecFrameHttpServlet) vExecFrame);
        // When this frame has no session there is nothing to close, but the cookie is still reset
        // below.
        if(vSession != null)
          vSession.closeSession();
        // Runs whether or not a session was found, and passes a null session for the cookie.
        vConnector.setCookieSession(pDialog.getCookiesToSet(), null, pDialog.getParamRequest(), (IExecFrameHttpServlet) vExecFrame);
      }
    }
    pDialog.setMainResult(IUserSelfMgrStep.EUserLogoutResult.loggedOut);
    return true;
  }

  @Override
  public void initFromXml(SvcUserSelfMgr pSvc, IFragmentSaxHandler pParentHandler, IDataResolver pContextResolver, Attributes pAttributes) {
    fExecFrames = ObjectConverter.getStringList(pAttributes.getValue("forExecFrames"));
  }

}
