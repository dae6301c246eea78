package eu.velvevo.core.service.authcas;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.RemoteUserServer;

/**
 * The authCas service of the shipped universe over HTTP, against the CAS server stand-in, with a
 * browser-like client (cookies).
 */
public class SvcAuthCasTest {

  @TempDir
  Path fDataRoot;

  /**
   * The cookie manager keeps the session cookie, so a sign-in carries over to later requests.
   */
  HttpClient fClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  String send(String pUrl, String pForm) throws Exception {
    HttpRequest.Builder vReq = HttpRequest.newBuilder(URI.create(pUrl));
    if(pForm != null)
      vReq.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(pForm));
    HttpResponse<String> vResp = fClient.send(vReq.build(), HttpResponse.BodyHandlers.ofString());
    // A 201 answer is read by its Location (the ticket-granting ticket URL). Any other answer is
    // read by its body (the service ticket).
    return vResp.statusCode() == 201 ? vResp.headers().firstValue("Location").get() : vResp.body();
  }

  @Test
  void casTicketsOpenAndCloseSessions() throws Exception {
    try (RemoteUserServer vCas = new RemoteUserServer(0, Map.of("rob", "rPw", "admin", "aPw"))) {
      vCas.setAttributes("rob", Map.of("mail", "rob@x.org", "givenName", "Rob"));
      vCas.setAttributes("admin", Map.of("sn", "Root"));
      // Must be set before the TestServer starts, since the universe reads it at init. Cleared in
      // the finally block.
      SystemProps.setLocalProperty("casServerUrl", vCas.getUrl() + "/cas");
      try (TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
        String vService = vServer.getUrl() + "/svc/authCas";
        String vCurrentUser = vServer.getUrl() + "/svc/adminUser?fields=account,email,firstName,lastName";
        String vRobTgt = send(vCas.getUrl() + "/cas/v1/tickets", "username=rob&password=rPw");
        // The service URL must be the same one the ticket is later validated against.
        String vTicket = send(vRobTgt, "service=" + URLEncoder.encode(vService, StandardCharsets.UTF_8));

        // rob is unknown to the user manager: a volatile user with the CAS attributes.
        assertEquals("{\"result\":\"logged\"}", send(vService + "?ticket=" + vTicket, null));
        assertEquals("{\"account\":\"rob\",\"email\":\"rob@x.org\",\"firstName\":\"Rob\"}", send(vCurrentUser, null));
        // A service ticket is valid once only.
        assertEquals("{\"result\":\"invalidTicket\"}", send(vService + "?ticket=" + vTicket, null));
        // The CAS log-out request ends the session opened with the ticket.
        send(vCas.getUrl() + "/cas/logout?tgt=" + vRobTgt.substring(vRobTgt.lastIndexOf('/') + 1), null);
        assertTrue(send(vCurrentUser, null).startsWith("{\"account\":\"anonymous\","));

        // admin is found in the user manager, which gets the CAS attributes.
        String vAdminTgt = send(vCas.getUrl() + "/cas/v1/tickets", "username=admin&password=aPw");
        String vAdminTicket = send(vAdminTgt, "service=" + URLEncoder.encode(vService, StandardCharsets.UTF_8));
        assertEquals("{\"result\":\"logged\"}", send(vService + "?ticket=" + vAdminTicket, null));
        // Attributes the CAS server doesn't send come back as empty strings.
        assertEquals("{\"account\":\"admin\",\"email\":\"\",\"firstName\":\"\",\"lastName\":\"Root\"}", send(vCurrentUser, null));

        // An external entity of a posted log-out request is not loaded: the ticket it names does not end the session.
        Path vTicketFile = Files.writeString(fDataRoot.resolve("ticket.txt"), vAdminTicket);
        // If the parser resolved &t;, the SessionIndex would hold the admin ticket and the session
        // would end.
        String vLogout = "<!DOCTYPE r [<!ENTITY t SYSTEM \"" + vTicketFile.toUri() + "\">]><samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"><samlp:SessionIndex>&t;</samlp:SessionIndex></samlp:LogoutRequest>";
        send(vService, "logoutRequest=" + URLEncoder.encode(vLogout, StandardCharsets.UTF_8));
        assertTrue(send(vCurrentUser, null).startsWith("{\"account\":\"admin\","));
      }
    } finally {
      SystemProps.setLocalProperty("casServerUrl", null);
    }
  }

}
