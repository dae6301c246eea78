/*
 * Starts an embedded Jetty server whose ExecFrameHttpServlet loads the shipped universe, with
 * dataRoot pointing at a temporary folder, then drives the "adminOdb" service through GET query
 * strings and checks its text responses. Each test first stores two records in cluster "test"
 * through the driver of the "odb" service, with record a holding a LINK to record b. Setup and
 * teardown run around every test, so each test gets a fresh server and database under its own
 * temporary folder.
 */
package eu.velvevo.wspodb.service.adminodb;

import static org.junit.jupiter.api.Assertions.*;

import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.StructLinkTiny;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.StructBase;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin database service of the shipped universe, over HTTP.
 */
public class SvcAdminOdbTest {

  static final StructBase<ValueRevLinksMUBsp<ValueString>> REVLINKS = new StructBase<>("test.revLinks", ValueRevLinksMUBsp::new);

  static final StructLinkTiny LINK = new StructLinkTiny("test.link", REVLINKS, IValueLink.OnLinkedDeletion.removeLink, false);

  @TempDir
  Path fDataRoot;

  Server fServer;

  ExecFrameHttpServlet fServlet;

  IDbDriver fDriver;

  @BeforeEach
  void startServer() throws Exception {
    // Set before start, because the servlet builds its universe, and so its database location,
    // when the server starts.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    // Port 0 lets the system pick a free port; get() reads the port actually bound from the first
    // connector.
    fServer = new Server(0);
    ServletContextHandler vContext = new ServletContextHandler();
    fServlet = new ExecFrameHttpServlet();
    ServletHolder vHolder = new ServletHolder("svc", fServlet);
    vHolder.setInitParameter(ExecFrameHttpServlet.PROP_universeConfig, "src/main/webapp/WEB-INF/universe.xml");
    vHolder.setInitOrder(1);
    vContext.addServlet(vHolder, "/svc/*");
    fServer.setHandler(vContext);
    fServer.start();
    // Records are created through this driver directly, bypassing HTTP.
    fDriver = ((ISvcDbDriver) fServlet.getUniverse().getService("odb")).getDbDriver();
  }

  @AfterEach
  void stop() throws Exception {
    fServer.stop();
    // Set back to null so the property does not carry this test's temporary folder into later
    // tests.
    SystemProps.setLocalProperty("dataRoot", null);
  }

  HttpResponse<String> get(String pQuery) throws Exception {
    int vPort = ((ServerConnector) fServer.getConnectors()[0]).getLocalPort();
    // pQuery is appended as is, so values must already be encoded with enc().
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + vPort + "/svc/adminOdb?" + pQuery)).build(), HttpResponse.BodyHandlers.ofString());
  }

  static String enc(String pValue) {
    // For example "#9:99" becomes "%239%3A99", so the '#' is not read as a URL fragment.
    return URLEncoder.encode(pValue, StandardCharsets.UTF_8);
  }

  /** Records a and b in cluster "test", a linking to b. */
  IRecordStruct<IValue<?>>[] storeLinkedRecords() {
    // The database is closed in finally; callers use the returned records only for their
    // identities.
    IDatabase vDb = fDriver.openThreadLocalDatabase();
    try {
      vDb.addCluster("test", OStorage.CLUSTER_TYPE.PHYSICAL);
      // b is saved first so that it has an identity before a's link to it is built.
      IRecordStruct<IValue<?>> vB = vDb.newRecord("test");
      vB.setValue(new ValueString("b"));
      vDb.save(vB);
      IRecordStruct<IValue<?>> vA = vDb.newRecord("test");
      vA.setValue(LINK.toValue(vB, vA));
      vDb.save(vA);
      @SuppressWarnings("unchecked")
      IRecordStruct<IValue<?>>[] vRecords = new IRecordStruct[] {vA, vB};
      return vRecords;
    } finally {
      fDriver.closeThreadLocalDatabase();
    }
  }

  @Test
  void infoBrowseAndDeletions() throws Exception {
    IRecordStruct<IValue<?>>[] vRecords = storeLinkedRecords();
    String vA = vRecords[0].getIdentity().toString(), vB = vRecords[1].getIdentity().toString();

    // Info lists each cluster as a line "name : count".
    HttpResponse<String> vResp = get("cdaction=Info");
    assertEquals(200, vResp.statusCode());
    assertTrue(vResp.body().contains("\ntest : 2\n"), vResp.body());

    // Without a cdaction, the param alone returns the record's XML view: rid, version, value and
    // reverse links.
    vResp = get("param=" + enc(vB));
    assertTrue(vResp.body().contains("<record rid=\"" + vB + "\" version=\"1\"><v s=\"string\"><s>b</s></v><revLinks><v s=\"test.revLinks\"><i>1</i>"), vResp.body());
    vResp = get("cdaction=Browse&params=" + enc("{\"cluster\":\"test\",\"offset\":\"1\",\"limit\":\"5\"}"));
    assertTrue(vResp.body().contains("<cluster name=\"test\" offset=\"1\" limit=\"5\"><record rid=\"" + vA + "\""), vResp.body());
    assertFalse(vResp.body().contains(vB), vResp.body());

    // An unknown rid makes the request fail with status 500 and a "Record not found" message.
    vResp = get("cdaction=DeleteRecords&param=" + enc("#9:99"));
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Record not found : #9:99"), vResp.body());

    // Deleting b removes the link from a (removeLink)
    vResp = get("cdaction=DeleteRecords&param=" + enc(vB));
    // "{}" is the body of a successful action with nothing to report.
    assertEquals("{}", vResp.body());
    vResp = get("param=" + enc(vA));
    assertTrue(vResp.body().contains("<record rid=\"" + vA + "\" version=\"2\"><v s=\"null\"></v>"), vResp.body());

    // TruncateRecords takes a JSON array of rids; the cluster count then drops to 0.
    vResp = get("cdaction=TruncateRecords&params=" + enc("[\"" + vA + "\"]"));
    assertEquals("{}", vResp.body());
    assertTrue(get("cdaction=Info").body().contains("\ntest : 0\n"));
  }


  @Test
  void checksRebuildStorageAndBackup() throws Exception {
    IRecordStruct<IValue<?>>[] vRecords = storeLinkedRecords();
    // Removes a's reverse link from b by hand, leaving a link without its matching reverse link
    // for CheckRefIntegrity to find.
    IDatabase vDb = fDriver.openThreadLocalDatabase();
    IRecordStruct<IValue<?>> vB = vDb.load(vRecords[1].getIdentity());
    // a's value, loaded as a link, identifies the reverse-link entry to remove.
    vB.<ValueRevLinksMUBsp<?>> getRevLinks(REVLINKS).removeRevLink((IValueLink) vDb.loadValue(vRecords[0].getIdentity()));
    vDb.save(vB);
    fDriver.closeThreadLocalDatabase();

    HttpResponse<String> vResp = get("cdaction=CheckRefIntegrity");
    assertEquals(200, vResp.statusCode());
    // The report is returned with type Info and names b as the record missing its reverse link.
    assertTrue(vResp.body().startsWith("{\"type\":\"Info\",\"msg\":\"Check referential intergrity report\",\"details\":\"Missing RevLink in linked record '" + vB.getIdentity() + "'"), vResp.body());
    // After Rebuild, the second check returns "{}", meaning nothing is left to report.
    assertEquals("{}", get("cdaction=Rebuild").body());
    assertEquals("{}", get("cdaction=CheckRefIntegrity").body());

    vResp = get("cdaction=CheckStorage&params=" + enc("{\"verbose\":\"true\"}"));
    assertTrue(vResp.body().startsWith("{\"type\":\"Info\",\"msg\":\"Check storage report\""), vResp.body());

    // BackupDb writes odb/backup/database.ocf under dataRoot; EndBackup is called only after it.
    assertEquals("{}", get("cdaction=BackupDb").body());
    assertTrue(Files.isRegularFile(fDataRoot.resolve("odb/backup/database.ocf")));
    assertEquals("{}", get("cdaction=EndBackup").body());
    assertEquals("{}", get("cdaction=Synch").body());
  }

}
