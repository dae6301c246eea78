/*
 * Takes a TestServer on the shipped config through a full account lifecycle in userSelfMgr:
 * free-account checks, field checks, creation, login and logout, a mailed update token and session
 * expiry. One HttpClient with a CookieManager carries the session cookie across calls, so the
 * account that currentUser reports follows the Login and Logout calls. A GreenMail SMTP server on
 * a dynamic port receives the update mail. Its port reaches the server through the smtpPort local
 * property, which is set before the TestServer starts and cleared in the finally.
 */
package eu.velvevo.core.service.userselfmgr;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.service.sessionmgr.SvcSessionMgr;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The userSelfMgr service of the shipped universe over HTTP, with a browser-like client (cookies) and an
 * in-memory SMTP server.
 */
public class SvcUserSelfMgrTest {

  @TempDir
  Path fDataRoot;

  /**
   * The shared CookieManager keeps the cookies set by Login, so the requests that follow are
   * signed in.
   */
  HttpClient fClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  /**
   * Set from the running TestServer inside the test; call and currentUser need it first.
   */
  String fUrl;

  /**
   * param is appended as given, while props is URL-encoded, e.g. {"a":1} becomes
   * %7B%22a%22%3A1%7D. Only the body is returned and the status is not checked.
   */
  String call(String pAction, String pParam, String pProps) throws Exception {
    String vQuery = "?cdaction=" + pAction + (pParam != null ? "&param=" + pParam : "") + (pProps != null ? "&props=" + URLEncoder.encode(pProps, StandardCharsets.UTF_8) : "");
    return fClient.send(HttpRequest.newBuilder(URI.create(fUrl + "/svc/userSelfMgr" + vQuery)).build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  String currentUser() throws Exception {
    // fields=account makes adminUser report only the account of the session the cookie names.
    return fClient.send(HttpRequest.newBuilder(URI.create(fUrl + "/svc/adminUser?fields=account")).build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  @Test
  void accountsAreSelfManagedOverHttp() throws Exception {
    // dynamicPort lets GreenMail take a free port in place of 3025, and that port is read back on
    // the next line.
    GreenMail vSmtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
    vSmtp.start();
    SystemProps.setLocalProperty("smtpPort", String.valueOf(vSmtp.getSmtp().getPort()));
    // The try-with-resources closes the server before the finally clears the property and stops
    // SMTP.
    try (TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
      fUrl = vServer.getUrl();
      assertEquals("{\"accountFree\":true}", call("CheckFreeAccount", "bob", null));
      assertEquals("{\"accountFree\":false}", call("CheckFreeAccount", "admin", null));

      // "!" makes an account invalid and a five-character password is tooShort. The third check
      // has no password yet passes, so CheckFields does not demand missing fields.
      assertEquals("{\"result\":\"invalidField\",\"details\":{\"account\":\"invalid\"}}", call("CheckFields", null, "{\"account\":\"Bob!\"}"));
      assertEquals("{\"result\":\"invalidField\",\"details\":{\"password\":\"tooShort\"}}", call("CheckFields", null, "{\"account\":\"bob\",\"password\":\"short\"}"));
      assertEquals("{\"result\":\"ok\"}", call("CheckFields", null, "{\"account\":\"bob\",\"email\":\"bob@x.org\"}"));

      // Unlike CheckFields, Create requires the email.
      assertEquals("{\"result\":\"invalidField\",\"details\":{\"email\":\"missing\"}}", call("Create", null, "{\"account\":\"bob\",\"password\":\"bobSecret1\"}"));
      assertEquals("{\"result\":\"created\"}", call("Create", null, "{\"account\":\"bob\",\"email\":\"bob@x.org\",\"password\":\"bobSecret1\"}"));
      assertEquals("{\"result\":\"accountAlreadyExists\"}", call("Create", null, "{\"account\":\"bob\",\"email\":\"bob@x.org\",\"password\":\"bobSecret1\"}"));

      // Login sets the session cookie, which signs the next requests in; logout ends the session.
      assertEquals("{\"result\":\"invalidPassword\"}", call("Login", null, "{\"nickOrAccount\":\"bob\",\"password\":\"wrong\"}"));
      // A failed login leaves the client anonymous.
      assertEquals("{\"account\":\"anonymous\"}", currentUser());
      assertEquals("{\"result\":\"logged\"}", call("Login", null, "{\"nickOrAccount\":\"bob\",\"password\":\"bobSecret1\"}"));
      assertEquals("{\"account\":\"bob\"}", currentUser());
      assertEquals("{\"result\":\"loggedOut\"}", call("Logout", null, null));
      assertEquals("{\"account\":\"anonymous\"}", currentUser());

      // The token goes by mail and updates the account once.
      assertEquals("{\"result\":\"instructionsSent\"}", call("AskForUpdate", "bob", null));
      // An unknown account sends no mail, so exactly one message is expected below.
      assertEquals("{\"result\":\"accountNotFound\"}", call("AskForUpdate", "zed", null));
      MimeMessage[] vMails = vSmtp.getReceivedMessages();
      assertEquals(1, vMails.length);
      assertEquals("bob@x.org", vMails[0].getAllRecipients()[0].toString());
      assertEquals("Your account bob", vMails[0].getSubject());
      // The token is the text after the last ": " of the body: (?s) lets .* cross line breaks, and
      // the greedy match reaches the last separator.
      String vToken = GreenMailUtil.getBody(vMails[0]).replaceFirst("(?s).*: ", "").trim();
      // A token with an extra leading character is refused without using up the real token, as the
      // next call shows.
      assertEquals("{\"result\":\"invalidToken\"}", call("UpdateUser", null, "{\"account\":\"bob\",\"token\":\"x" + vToken + "\",\"password\":\"bobSecret2\"}"));
      assertEquals("{\"result\":\"updated\"}", call("UpdateUser", null, "{\"account\":\"bob\",\"token\":\"" + vToken + "\",\"password\":\"bobSecret2\"}"));
      // Reusing the token fails, so a token updates the account once.
      assertEquals("{\"result\":\"invalidToken\"}", call("UpdateUser", null, "{\"account\":\"bob\",\"token\":\"" + vToken + "\",\"password\":\"bobSecret3\"}"));
      // Login also accepts the key account in place of nickOrAccount, and the password set by the
      // token now applies.
      assertEquals("{\"result\":\"logged\"}", call("Login", null, "{\"account\":\"bob\",\"password\":\"bobSecret2\"}"));
      // A session without a request for longer than the timeout has ended.
      assertEquals("{\"account\":\"bob\"}", currentUser());
      ((SvcSessionMgr) vServer.getUniverse().getService("sessionMgr")).setTimeoutInMs(0);
      // With a timeout of 0, 5 ms without a request is enough for the next request to find the
      // session ended.
      Thread.sleep(5);
      assertEquals("{\"account\":\"anonymous\"}", currentUser());
    } finally {
      // Clearing the property keeps smtpPort out of later tests in the same JVM.
      SystemProps.setLocalProperty("smtpPort", null);
      vSmtp.stop();
    }
  }

}
