package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.dialog.ReaderParamsBase;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.core.session.ISession;
import eu.velvevo.core.session.ISessionMgrHandler;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet d'exécution des dialogues. À son initialisation elle charge et démarre l'univers décrit
 * par la configuration XML (propriété système {@value #PROP_universeConfig}, sinon paramètre
 * d'init du même nom, sinon /WEB-INF/universe.xml), et le déclare comme cadre d'exécution sous le
 * nom de la servlet.
 * <p>
 * Une requête /&lt;code du service&gt;[/reste]?cdaction=...&amp;param=... crée le dialogue du
 * service, le remplit (cdaction, param, puis le lecteur du dialogue), l'exécute et envoie son
 * résultat par l'émetteur du dialogue. Sans émetteur la réponse est vide (204). Un service inconnu
 * (404), une action refusée (403), une action inconnue ou une erreur (500) donnent une réponse
 * d'erreur en JSON.
 * <p>
 * Chaque requête est authentifiée (HTTP basic) auprès du gestionnaire de users de l'univers, dont
 * le user devient le user courant (ThreadUser) du dialogue ; sans identifiants, c'est le user
 * anonyme. Des identifiants refusés répondent 401. Sans identifiants, le cookie de session du
 * connecteur (service gestionnaire de sessions {@value #PROP_sessionMgr}, ou celui du paramètre
 * d'init de ce nom) donne le user de sa session.
 */
public class ExecFrameHttpServlet extends HttpServlet implements IExecFrameHttpServlet {

  private static final long serialVersionUID = 1L;

  public static final String PROP_universeConfig = "scUniverseConfig";

  public static final String PROP_sessionMgr = "sessionMgr";

  protected Universe fUniverse;

  protected HttpAuthConnector fAuthConnector;

  @Override
  public void init() throws ServletException {
    // Log output goes to standard error from the start, so failures while loading the universe are
    // visible.
    LogMgr.subscribeAsString(System.err, false);
    try {
      String vConfig = System.getProperty(PROP_universeConfig);
      if(vConfig == null)
        vConfig = getInitParameter(PROP_universeConfig);
      if(vConfig == null)
        vConfig = getServletContext().getRealPath("/WEB-INF/universe.xml");
      Path vPath = Paths.get(vConfig).toAbsolutePath().normalize();
      fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(vPath), null);
      // Declared before startUniverse, so the frame is already registered when the universe
      // starts.
      fUniverse.declareExecFrame(getExecFrameCode(), this);
      String vSessionMgr = getInitParameter(PROP_sessionMgr);
      if(vSessionMgr == null)
        vSessionMgr = PROP_sessionMgr;
      // Without a session manager service, fAuthConnector stays null and session cookies are never
      // read.
      if(fUniverse.getService(vSessionMgr) instanceof ISessionMgrHandler)
        fAuthConnector = new HttpAuthConnector(fUniverse, vSessionMgr);
      fUniverse.startUniverse();
    } catch(Exception e) {
      LogMgr.publishException(e, "Universe loading failed.");
      throw new ServletException(e);
    }
  }

  @Override
  public void destroy() {
    if(fUniverse != null)
      fUniverse.stopUniverse();
  }

  @Override
  public String getExecFrameCode() {
    return getServletName();
  }

  @Override
  public IUniverse getUniverse() {
    return fUniverse;
  }

  @Override
  public HttpAuthConnector getAuthConnector() {
    return fAuthConnector;
  }

  @Override
  protected void service(HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException {
    String vPath = pReq.getPathInfo();
    // Path info is null when the request targets the servlet path itself, and "/" alone names no
    // service.
    if(vPath == null || vPath.length() <= 1) {
      SenderHttpResponseBase.sendError(404, new LogMsg("No service in request path."), pResp);
      return;
    }
    int vEnd = vPath.indexOf('/', 1);
    // "/svc/a/b" gives service "svc" and residu "a/b"; "/svc" gives "svc" and an empty residu.
    String vSvcCode = vEnd < 0 ? vPath.substring(1) : vPath.substring(1, vEnd);
    String vResidu = vEnd < 0 ? "" : vPath.substring(vEnd + 1);
    IService vSvc = fUniverse.getService(vSvcCode);
    if(vSvc == null) {
      SenderHttpResponseBase.sendError(404, new LogMsg("Service '%s' unknown.", vSvcCode), pResp);
      return;
    }
    // Opened only after the service is found, so a 404 opens no thread session. The finally below
    // ends it on every later path.
    fUniverse.startThreadSession();
    try {
      if(!authenticate(pReq, pResp))
        return;
      ISvcDialog vDialog = vSvc.newDialog();
      if(vDialog == null) {
        SenderHttpResponseBase.sendError(404, new LogMsg("Service '%s' has no dialog.", vSvcCode), pResp);
        return;
      }
      vDialog.setCdAction(pReq.getParameter(PARAM_cdAction));
      if(vDialog instanceof SvcDialogBase)
        ((SvcDialogBase) vDialog).setParam(pReq.getParameter(PARAM_param));
      Object vReader = vDialog.getParamsInitializer(this, null);
      if(vReader instanceof ReaderParamsBase)
        ((ReaderParamsBase) vReader).initDialogFromServlet(vDialog, pReq, vResidu);
      IDialog vResult = vDialog.executeDialog();
      Object vSender = vResult instanceof ISvcDialog ? ((ISvcDialog) vResult).getDialogResult(this, null) : null;
      if(vSender instanceof ISenderHttpResponse)
        ((ISenderHttpResponse) vSender).sendDialogResult(vResult, pReq, pResp);
      else
        pResp.setStatus(HttpServletResponse.SC_NO_CONTENT);
    } catch(Exception e) {
      ILogMsg vMsg = LogMgr.getMessage(e);
      LogMgr.publishMessage(vMsg);
      // Once the response is committed its status can't change, so the error is only logged.
      if(!pResp.isCommitted())
        SenderHttpResponseBase.sendError(TunneledException.unwrap(e) instanceof ScSecurityError ? 403 : 500, vMsg, pResp);
    } finally {
      // Container threads are reused, so the user is cleared before the thread serves another
      // request.
      ThreadUser.setUser(null);
      fUniverse.endThreadSession();
    }
  }

  /**
   * Fait du user de la requête le user courant.
   * 
   * @return false si ses identifiants sont refusés (la réponse 401 est envoyée).
   */
  protected boolean authenticate(HttpServletRequest pReq, HttpServletResponse pResp) throws IOException {
    IUserMgr vUserMgr = fUniverse.getUserMgr();
    // With no user manager, nothing is checked and ThreadUser is left unchanged.
    if(vUserMgr == null)
      return true;
    String vAuth = pReq.getHeader("Authorization");
    // The scheme is matched without regard to case, so "basic" works. Any other scheme counts as
    // no credentials.
    if(vAuth == null || !vAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
      ISession vSession = fAuthConnector != null ? fAuthConnector.findSession(pReq, this) : null;
      IUser vSessionUser = vSession != null ? vSession.getUser() : null;
      ThreadUser.setUser(vSessionUser != null ? vSessionUser : vUserMgr.getAnonymousUser());
      return true;
    }
    String vCredentials;
    try {
      vCredentials = new String(Base64.getDecoder().decode(vAuth.substring(6).trim()), StandardCharsets.UTF_8);
    } catch(IllegalArgumentException e) {
      // Bad Base64 leaves no colon, which ends in a 401 just like a wrong password.
      vCredentials = "";
    }
    int vSep = vCredentials.indexOf(':');
    // Splits at the first colon, so "bob:a:b" gives password "a:b". An empty login, as in ":pw",
    // finds no user.
    IUser vUser = vSep > 0 ? UserUtils.getUserByNickOrAccount(vCredentials.substring(0, vSep), vUserMgr) : null;
    // Unknown users and accounts of another user type get the same cause as a wrong password.
    // checkPassword returns null on success.
    IUser.EInvalidAuthCause vCause = IUser.EInvalidAuthCause.invalidPassword;
    if(vUser != null && vUser.getUserType() == IUser.EUserType.user)
      vCause = vUser.checkPassword(vCredentials.substring(vSep + 1));
    if(vCause == null) {
      ThreadUser.setUser(vUser);
      return true;
    }
    pResp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    // The realm is the exec frame code. The charset tells clients to send UTF-8 credentials, which
    // matches the decoding above.
    pResp.setHeader("WWW-Authenticate", "Basic realm=\"" + getExecFrameCode() + "\", charset=\"UTF-8\"");
    pResp.setContentType("application/json; charset=UTF-8");
    new JsonSerializer(pResp.getWriter()).startObject().key("error").valString("Authentication refused : " + vCause).endObject();
    return false;
  }

}
