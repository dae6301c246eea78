package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.core.service.IService;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgr;
import eu.velvevo.core.session.ISessionMgrHandler;
import eu.velvevo.core.universe.IUniverse;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Connecteur d'authentification d'un cadre HTTP : la session d'une requête est celle du cookie
 * "session_&lt;code du cadre&gt;", tenue par le service gestionnaire de sessions fSessionMgrSvcCd.
 */
public class HttpAuthConnector {

  protected IUniverse fUniverse;

  protected String fSessionMgrSvcCd;

  public HttpAuthConnector(IUniverse pUniverse, String pSessionMgrSvcCd) {
    fUniverse = pUniverse;
    fSessionMgrSvcCd = pSessionMgrSvcCd;
  }

  public ISessionMgr<ISession> getSessionMgr() {
    IService vSvc = fUniverse.getService(fSessionMgrSvcCd);
    // Looked up on each call. Null when that service is missing or is not a session manager.
    return vSvc instanceof ISessionMgrHandler ? ((ISessionMgrHandler) vSvc).getSessionMgr() : null;
  }

  public String getCookieName(IExecFrameHttpServlet pExecFrame) {
    return "session_" + pExecFrame.getExecFrameCode();
  }

  /**
   * @return la session ouverte du cookie de la requête, ou null.
   */
  public ISession findSession(HttpServletRequest pReq, IExecFrameHttpServlet pExecFrame) {
    Cookie[] vCookies = pReq.getCookies();
    ISessionMgr<ISession> vSessionMgr = getSessionMgr();
    if(vCookies == null || vSessionMgr == null)
      return null;
    String vName = getCookieName(pExecFrame);
    for(Cookie vCookie : vCookies) {
      // The first cookie with this name wins; later ones are ignored.
      if(vName.equals(vCookie.getName()))
        return vSessionMgr.getSession(vCookie.getValue());
    }
    return null;
  }

  /**
   * Ajoute à pCookies le cookie de la session pour ce cadre ; sans session, un cookie qui efface le
   * précédent.
   */
  public void setCookieSession(List<Cookie> pCookies, ISession pSession, HttpServletRequest pReq, IExecFrameHttpServlet pExecFrame) {
    Cookie vCookie = new Cookie(getCookieName(pExecFrame), pSession != null ? pSession.getSessionId() : "");
    // The root context has an empty context path, so "/" is used there to cover the whole
    // application.
    vCookie.setPath(pReq.getContextPath().isEmpty() ? "/" : pReq.getContextPath());
    vCookie.setHttpOnly(true);
    if(pSession == null)
      vCookie.setMaxAge(0);
    pCookies.add(vCookie);
  }

}
