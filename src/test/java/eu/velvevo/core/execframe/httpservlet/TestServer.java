package eu.velvevo.core.execframe.httpservlet;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.universe.IUniverse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The servlet of web.xml at /svc/* in an embedded Jetty on a free loopback port, with its data under
 * a given folder.
 */
public class TestServer implements AutoCloseable {

  /**
   * A relative path, resolved against the working directory, so tests that use it must run from
   * the project root.
   */
  public static final String SHIPPED_CONFIG = "src/main/webapp/WEB-INF/universe.xml";

  protected Server fServer;
  /**
   * Kept as a field so that getUniverse can reach the universe this servlet loaded.
   */
  protected ExecFrameHttpServlet fServlet = new ExecFrameHttpServlet();

  public TestServer(Path pDataRoot, String pConfig) throws Exception {
    // Set before start, because the servlet loads its universe while Jetty starts.
    SystemProps.setLocalProperty("dataRoot", pDataRoot.toString());
    fServer = new Server(0);
    ServletContextHandler vContext = new ServletContextHandler();
    ServletHolder vHolder = new ServletHolder("svc", fServlet);
    vHolder.setInitParameter(ExecFrameHttpServlet.PROP_universeConfig, pConfig);
    // A non-negative init order makes Jetty initialise the servlet during start. The universe
    // therefore exists when the constructor returns, and loading errors are logged inside the
    // constructor call.
    vHolder.setInitOrder(1);
    vContext.addServlet(vHolder, "/svc/*");
    fServer.setHandler(vContext);
    fServer.start();
  }

  public IUniverse getUniverse() {
    return fServlet.getUniverse();
  }

  /**
   * http://localhost:&lt;port&gt;, for requests of the test's own client.
   */
  public String getUrl() {
    // The only connector is the one made by new Server(0); its real port is known only after
    // start.
    return "http://localhost:" + ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
  }

  public HttpResponse<String> get(String pPathAndQuery) throws Exception {
    int vPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + pPathAndQuery)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The request, the body read as bytes.
   */
  public HttpResponse<byte[]> getBytes(String pPathAndQuery) throws Exception {
    int vPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + pPathAndQuery)).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /**
   * The same request, signed in by HTTP basic.
   */
  public HttpResponse<String> get(String pPathAndQuery, String pAccount, String pPassword) throws Exception {
    int vPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    // Basic credentials are "account:password" as UTF-8 bytes in Base64, e.g. admin:admin.
    String vAuth = Base64.getEncoder().encodeToString((pAccount + ':' + pPassword).getBytes(StandardCharsets.UTF_8));
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + pPathAndQuery)).header("Authorization", "Basic " + vAuth).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Sends pBody (application/octet-stream) with pMethod.
   */
  public HttpResponse<String> send(String pMethod, String pPathAndQuery, String pBody) throws Exception {
    int vPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    // The content type is fixed whatever the body is; the body string is sent with the given
    // method, such as PUT or POST.
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + pPathAndQuery)).header("Content-Type", "application/octet-stream")
        .method(pMethod, HttpRequest.BodyPublishers.ofString(pBody)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Override
  public void close() throws Exception {
    fServer.stop();
    // Cleared after stop so that the next server or universe sets its own data root.
    SystemProps.setLocalProperty("dataRoot", null);
  }

}
