package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.service.userselfmgr.IUserSelfMgrStep;
import eu.velvevo.core.service.userselfmgr.SvcUserSelfMgrDialog;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Login par un ticket de service CAS (paramètre ticket) : le ticket est validé auprès du serveur
 * CAS pour l'URL de cette requête sans le ticket, puis les étapes de login s'exécutent avec le
 * compte et les attributs CAS (invalidTicket si le serveur refuse le ticket). Une requête de
 * déconnexion du serveur CAS (paramètre logoutRequest, single log-out) ferme la session ouverte
 * avec son ticket.
 */
public class SvcAuthCasDialog extends SvcUserSelfMgrDialog {

  public static final String PARAM_ticket = "ticket";
  public static final String PARAM_logoutRequest = "logoutRequest";

  protected String fLoggedAccount;

  protected Map<String, Object> fCasAttributes = new HashMap<>();

  public SvcAuthCasDialog(SvcAuthCas pService) {
    super(pService);
  }

  @Override
  public SvcAuthCas getService() {
    return (SvcAuthCas) fService;
  }

  public String getParamServiceTicket() {
    return fParamRequest != null ? fParamRequest.getParameter(PARAM_ticket) : null;
  }

  public String getLoggedAccount() {
    return fLoggedAccount;
  }

  public Map<String, Object> getCasAttributes() {
    return fCasAttributes;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    SvcAuthCas vSvc = getService();
    String vLogoutRequest = fParamRequest != null ? fParamRequest.getParameter(PARAM_logoutRequest) : null;
    // A logout request is handled before, and instead of, any action.
    if (vLogoutRequest != null) {
      NodeList vIndex = parse(new InputSource(new StringReader(vLogoutRequest))).getElementsByTagNameNS("*", "SessionIndex");
      // SessionIndex holds the ticket given at login. Without it, or with SLO off, the result is
      // otherFailure.
      boolean vDone = vIndex.getLength() > 0 && vSvc.isSLOEnabled() && vSvc.logOutFromCasServer(vIndex.item(0).getTextContent().trim());
      fMainResult = vDone ? IUserSelfMgrStep.EUserLogoutResult.loggedOut : IUserSelfMgrStep.EUserLogoutResult.otherFailure;
      return this;
    }
    if (CDACTION_Login.equals(getCdAction())) {
      try {
        validateTicket();
      } catch (Exception e) {
        // A failed validation is kept as a message and ends as invalidTicket below, since
        // fLoggedAccount stays null.
        fMessageException = LogMgr.getMessage(e);
      }
      if (fLoggedAccount == null) {
        fMainResult = IUserSelfMgrStep.EUserLoginResult.invalidTicket;
        return this;
      }
    }
    // Actions other than Login reach the base without any ticket check.
    IDialog vResult = super.xExecuteDialog();
    if (fMainResult == IUserSelfMgrStep.EUserLoginResult.logged && vSvc.isSLOEnabled()) {
      // Le ticket mène au compte pour la déconnexion par le serveur CAS.
      synchronized (vSvc.fSLOSTcasScAccountMap) {
        // The map belongs to the service and is shared by all its dialogs, so it is locked while
        // written here.
        vSvc.fSLOSTcasScAccountMap.put(getParamServiceTicket(), fLoggedAccount);
      }
    }
    return vResult;
  }

  /**
   * Valide le ticket (serviceValidate) : fixe le compte et les attributs CAS si le serveur
   * l'accepte.
   */
  protected void validateTicket() throws Exception {
    String vTicket = getParamServiceTicket();
    // With no ticket, fLoggedAccount stays null, so login ends as invalidTicket.
    if (vTicket == null) {
      return;
    }
    URL vUrl = new URL(getService().getCasValidateUrl() + "?ticket=" + URLEncoder.encode(vTicket, StandardCharsets.UTF_8) + "&service=" + URLEncoder.encode(getServiceUrl(), StandardCharsets.UTF_8));
    Document vDoc;
    try (InputStream vIn = vUrl.openStream()) {
      vDoc = parse(new InputSource(vIn));
    }
    NodeList vSuccess = vDoc.getElementsByTagNameNS("*", "authenticationSuccess");
    // Any response without authenticationSuccess leaves the account null.
    if (vSuccess.getLength() == 0) {
      return;
    }
    Element vElt = (Element) vSuccess.item(0);
    NodeList vAttributes = vElt.getElementsByTagNameNS("*", "attributes");
    for (Node vAtt = vAttributes.getLength() > 0 ? vAttributes.item(0).getFirstChild() : null; vAtt != null; vAtt = vAtt.getNextSibling()) {
      if (vAtt instanceof Element) {
        // Un attribut répété donne la liste de ses valeurs.
        String vValue = vAtt.getTextContent().trim();
        Object vPrevious = fCasAttributes.putIfAbsent(vAtt.getLocalName(), vValue);
        if (vPrevious != null) {
          // For example x=a then x=b gives ["a","b"]; a third x is appended to the same list.
          List<Object> vList = vPrevious instanceof List ? (List<Object>) vPrevious : new ArrayList<>(List.of(vPrevious));
          vList.add(vValue);
          fCasAttributes.put(vAtt.getLocalName(), vList);
        }
      }
    }
    // A success without a user element throws here, and the account then stays null.
    fLoggedAccount = vElt.getElementsByTagNameNS("*", "user").item(0).getTextContent().trim();
  }

  /**
   * @return l'URL de cette requête sans le ticket : le service pour lequel le ticket a été émis.
   */
  protected String getServiceUrl() {
    String vQuery = fParamRequest.getQueryString();
    // For example "a=1&ticket=ST-1&b=2" gives "a=1&b=2", and "ticket=ST-1&b=2" gives "b=2". Only a
    // parameter named exactly ticket is removed.
    vQuery = vQuery == null ? "" : vQuery.replaceAll("(^|&)" + PARAM_ticket + "=[^&]*", "").replaceFirst("^&", "");
    return fParamRequest.getRequestURL() + (vQuery.isEmpty() ? "" : "?" + vQuery);
  }

  protected static Document parse(InputSource pSource) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    // The "*" namespace lookups need this to match prefixed CAS elements by local name.
    vFactory.setNamespaceAware(true);
    // Ni DTD ni entité externe : une requête reçue ne fait rien lire au serveur.
    vFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    vFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return vFactory.newDocumentBuilder().parse(pSource);
  }

}
