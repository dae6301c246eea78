/*
 * Serves HTTP basic and CAS ticket checks on loopback, with all accounts, attributes and tickets
 * held only in memory and every ticket named by a prefix and one shared counter, so ticket names
 * can be guessed, unlike those of a CAS server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the remote user servers (sign-in services that can't be had here): a plain HTTP server
 * on loopback (JDK com.sun.net.httpserver) that checks the accounts and passwords it was given.
 * <ul>
 * <li>GET /user with HTTP basic credentials: 200 and {"account":"..."} if they match, else 401 (the
 * remote server of RemoteUserBasicAuthProvider).
 * <li>CAS REST (RemoteUserCasRestAuthProvider): POST /cas/v1/tickets (username, password) gives 201
 * with the ticket granting ticket in Location, else 401; POST /cas/v1/tickets/&lt;TGT&gt; (service)
 * gives a service ticket, 404 for an unknown TGT; GET /cas/serviceValidate?ticket=&amp;service=
 * answers the CAS 2 XML, success once per ticket for the same service.
 * <li>The CAS server of SvcAuthCas: the same tickets, GET /cas/p3/serviceValidate answers the CAS 3
 * XML with the account's attributes; GET /cas/logout?tgt=&lt;TGT&gt; ends the TGT and posts a
 * single log-out request (logoutRequest, with the ticket as SessionIndex) to the service of each
 * ticket validated under it.
 * </ul>
 * Run: java standin.RemoteUserServer &lt;port&gt; &lt;account:password[:name=value,...]&gt;...
 */
public class RemoteUserServer implements AutoCloseable {

  protected final Map<String, String> fPasswords;
  protected final Map<String, String> fTgts = new ConcurrentHashMap<>();
  protected final Map<String, String[]> fSts = new ConcurrentHashMap<>();
  protected final Map<String, String[]> fValidatedSts = new ConcurrentHashMap<>();
  protected final Map<String, Map<String, String>> fAttributes = new ConcurrentHashMap<>();
  protected final AtomicInteger fCounter = new AtomicInteger();
  protected final HttpServer fServer;

  public RemoteUserServer(int pPort, Map<String, String> pPasswords) throws IOException {
    fPasswords = pPasswords;
    fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    fServer.createContext("/user", this::user);
    fServer.createContext("/cas/v1/tickets", this::tickets);
    fServer.createContext("/cas/serviceValidate", this::serviceValidate);
    fServer.createContext("/cas/p3/serviceValidate", this::serviceValidate);
    fServer.createContext("/cas/logout", this::logout);
    fServer.start();
  }

  /**
   * The CAS 3 attributes of an account.
   */
  public void setAttributes(String pAccount, Map<String, String> pAttributes) {
    fAttributes.put(pAccount, pAttributes);
  }

  public String getUrl() {
    return "http://127.0.0.1:" + fServer.getAddress().getPort();
  }

  protected void user(HttpExchange pEx) throws IOException {
    String vAuth = pEx.getRequestHeaders().getFirst("Authorization");
    String[] vCred = vAuth != null && vAuth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(vAuth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : null;
    if(vCred != null && vCred.length == 2 && vCred[1].equals(fPasswords.get(vCred[0]))) {
      send(pEx, 200, "{\"account\":\"" + vCred[0] + "\"}");
    } else {
      pEx.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"users\"");
      send(pEx, 401, "");
    }
  }

  protected void tickets(HttpExchange pEx) throws IOException {
    Map<String, String> vForm = form(new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String vPath = pEx.getRequestURI().getPath();
    if(vPath.equals("/cas/v1/tickets")) {
      String vAccount = vForm.get("username");
      if(vAccount == null || !String.valueOf(fPasswords.get(vAccount)).equals(vForm.get("password"))) {
        send(pEx, 401, "");
        return;
      }
      String vTgt = "TGT-" + fCounter.incrementAndGet();
      fTgts.put(vTgt, vAccount);
      pEx.getResponseHeaders().set("Location", getUrl() + "/cas/v1/tickets/" + vTgt);
      send(pEx, 201, "");
    } else {
      String vAccount = fTgts.get(vPath.substring(vPath.lastIndexOf('/') + 1));
      if(vAccount == null) {
        send(pEx, 404, "");
        return;
      }
      String vSt = "ST-" + fCounter.incrementAndGet();
      fSts.put(vSt, new String[] { vAccount, vForm.get("service"), vPath.substring(vPath.lastIndexOf('/') + 1) });
      send(pEx, 200, vSt);
    }
  }

  protected void serviceValidate(HttpExchange pEx) throws IOException {
    Map<String, String> vQuery = form(pEx.getRequestURI().getRawQuery());
    String[] vSt = fSts.remove(String.valueOf(vQuery.get("ticket")));
    // When a ticket is known but was issued for another service, this stub still answers the
    // failure code INVALID_TICKET, whereas the CAS protocol names that case INVALID_SERVICE.
    if(vSt != null && vSt[1] != null && vSt[1].equals(vQuery.get("service"))) {
      fValidatedSts.put(String.valueOf(vQuery.get("ticket")), vSt);
      StringBuilder vAtts = new StringBuilder();
      if(pEx.getRequestURI().getPath().startsWith("/cas/p3/")) {
        vAtts.append("<cas:attributes>");
        fAttributes.getOrDefault(vSt[0], Map.of()).forEach((k, v) -> vAtts.append("<cas:").append(k).append('>').append(v).append("</cas:").append(k).append('>'));
        vAtts.append("</cas:attributes>");
      }
      send(pEx, 200, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\"><cas:authenticationSuccess><cas:user>" + vSt[0] + "</cas:user>" + vAtts + "</cas:authenticationSuccess></cas:serviceResponse>");
    } else
      send(pEx, 200, "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\"><cas:authenticationFailure code=\"INVALID_TICKET\"/></cas:serviceResponse>");
  }

  protected void logout(HttpExchange pEx) throws IOException {
    // The ticket granting ticket is read from the tgt query parameter here, whereas the logout of
    // a CAS server takes it from the browser's ticket granting cookie.
    String vTgt = form(pEx.getRequestURI().getRawQuery()).get("tgt");
    fTgts.remove(String.valueOf(vTgt));
    for(Map.Entry<String, String[]> vEntry : fValidatedSts.entrySet()) {
      if(vEntry.getValue()[2].equals(vTgt) && fValidatedSts.remove(vEntry.getKey()) != null) {
        String vRequest = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + fCounter.incrementAndGet()
          + "\" Version=\"2.0\"><saml:NameID>@NOT_USED@</saml:NameID><samlp:SessionIndex>" + vEntry.getKey() + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try {
          HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(vEntry.getValue()[1])).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("logoutRequest=" + URLEncoder.encode(vRequest, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.discarding());
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    send(pEx, 200, "");
  }

  protected static Map<String, String> form(String pText) {
    Map<String, String> vResult = new HashMap<>();
    if(pText != null) {
      for(String vPair : pText.split("&")) {
        int vEq = vPair.indexOf('=');
        if(vEq > 0)
          vResult.put(URLDecoder.decode(vPair.substring(0, vEq), StandardCharsets.UTF_8), URLDecoder.decode(vPair.substring(vEq + 1), StandardCharsets.UTF_8));
      }
    }
    return vResult;
  }

  protected static void send(HttpExchange pEx, int pStatus, String pBody) throws IOException {
    byte[] vBytes = pBody.getBytes(StandardCharsets.UTF_8);
    pEx.sendResponseHeaders(pStatus, vBytes.length > 0 ? vBytes.length : -1);
    try (OutputStream vOut = pEx.getResponseBody()) {
      vOut.write(vBytes);
    }
  }

  @Override
  public void close() {
    fServer.stop(0);
  }

  public static void main(String[] pArgs) throws IOException {
    Map<String, String> vPasswords = new HashMap<>();
    Map<String, Map<String, String>> vAttributes = new HashMap<>();
    for(int i = 1; i < pArgs.length; i++) {
      String[] vPair = pArgs[i].split(":", 3);
      vPasswords.put(vPair[0], vPair.length > 1 ? vPair[1] : "");
      if(vPair.length > 2)
        vAttributes.put(vPair[0], form(vPair[2].replace(',', '&')));
    }
    RemoteUserServer vServer = new RemoteUserServer(Integer.parseInt(pArgs[0]), vPasswords);
    vAttributes.forEach(vServer::setAttributes);
    System.out.println("Remote user server on " + vServer.getUrl());
  }

}
