/*
 * Runs a JDK HTTP server on a loopback port that answers a fixed set of paths, plus a TestServer
 * whose universe config points its remoteContent service at that server. The constructor starts
 * the HTTP server first because the config needs its port: every "$" in the XML becomes host:port
 * before the file is written to pDir/universe.xml and the TestServer is built on pDir/data. handle
 * answers each request. close shuts the TestServer before stopping the HTTP server.
 */
package eu.velvevo.core.service.remotecontent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in of remote content servers, the JDK's HTTP server on loopback: a site, an echo of the
 * request (/site/echo) and a depot page that describes its views; and the server on a universe
 * whose remoteContent provider admits loopback addresses, with migrate rules and an alias.
 */
public class RemoteSite implements AutoCloseable {

  public final HttpServer fRemote;

  /** http://127.0.0.1:port of the remote server. */
  public final String fBase;

  public final TestServer fServer;

  public RemoteSite(Path pDir) throws Exception {
    // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
    fRemote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    fRemote.createContext("/", this::handle);
    fRemote.start();
    String vHost = "127.0.0.1:" + fRemote.getAddress().getPort();
    fBase = "http://" + vHost;
    // switchDomain points old.invalid at the local host, the two switchPrefixUrl rules lead /v1/
    // to /v2/ and /v2/ to /site/, and aliasDomain names /site/ as "site".
    String vConfig = ("<universe>"
        + "<service type='eu.velvevo.core.service.transform.SvcTransformLoader' code='transform'>"
        + "<transform code='codeParser' type='eu.velvevo.transform.codeparser.TfmCodeParser'/></service>"
        + "<service type='eu.velvevo.core.service.remotecontent.SvcRemoteContentLoader' code='remoteContent'>"
        + "<provider type='eu.velvevo.core.service.remotecontent.spi.HttpRCSpi' ipLocal='true' scDepot='true'/>"
        + "<switchDomain from='old.invalid' to='$'/>"
        + "<rewriteUrlChain><switchPrefixUrl from='http://$/v1/' to='http://$/v2/'/><switchPrefixUrl from='http://$/v2/' to='http://$/site/'/></rewriteUrlChain>"
        + "<aliasDomain alias='site' url='http://$/site/'/>"
        + "</service></universe>").replace("$", vHost);
    fServer = new TestServer(pDir.resolve("data"), Files.writeString(pDir.resolve("universe.xml"), vConfig).toString());
  }

  /**
   * Status, content type and body are chosen by exact path, then written. The query string matters
   * only for the depot page.
   */
  void handle(HttpExchange pEx) throws IOException {
    String vPath = pEx.getRequestURI().getPath();
    int vStatus = 200;
    String vType = "text/plain", vBody;
    if(vPath.equals("/site/echo")) {
      vStatus = 201;
      // The body joins the method, the X-Test header and the request body, e.g. "POST abc
      // payload". A missing header prints as null through string concatenation.
      vBody = pEx.getRequestMethod() + " " + pEx.getRequestHeaders().getFirst("X-Test") + " " + new String(pEx.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    } else if(vPath.equals("/site/page.txt")) {
      vBody = "hello";
    } else if(vPath.equals("/site/report")) {
      // The attachment header gives a file name that differs from the path's last segment.
      pEx.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
      vBody = "r";
    } else if(vPath.equals("/site/code.js")) {
      vType = "text/javascript";
      vBody = "var a = 1;";
    } else if(vPath.equals("/depot/doc/page.html") && "cdaction=InfoViews".equals(pEx.getRequestURI().getQuery())) {
      vType = "application/json";
      // The web view is given by a relative path containing a space, the print view by a subPath,
      // and the permaLink is the @2 form of the same page.
      vBody = "{\"views\":{\"web\":{\"path\":\"web/index page.html\"},\"print\":{\"subPaths\":[\"/print.pdf\"]}},\"permaLink\":\"" + fBase + "/depot/doc@2/page.html\"}";
    } else {
      vStatus = 404;
      vBody = "none";
    }
    byte[] vBytes = vBody.getBytes(StandardCharsets.UTF_8);
    boolean vHead = pEx.getRequestMethod().equals("HEAD");
    pEx.getResponseHeaders().add("Content-Type", vType);
    // For HEAD, -1 says no body follows. Otherwise the length is counted in UTF-8 bytes, not
    // chars.
    pEx.sendResponseHeaders(vStatus, vHead ? -1 : vBytes.length);
    // Closing the response stream ends the exchange, so it is closed for HEAD as well.
    try(OutputStream vOut = pEx.getResponseBody()) {
      if(!vHead)
        vOut.write(vBytes);
    }
  }

  @Override
  public void close() throws Exception {
    fServer.close();
    // stop(0) waits no time for exchanges still in progress.
    fRemote.stop(0);
  }

}
