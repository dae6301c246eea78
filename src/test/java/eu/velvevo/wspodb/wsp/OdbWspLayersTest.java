/*
 * Copies the shipped universe config into a temporary folder, adding three workspaces beside "db":
 * a draft "draft" over it, and derived workspaces "en" and "fr", where "fr" looks in "en" first.
 * The test writes sources over HTTP, restarts the server on the same data root, and checks which
 * layer answers each read and that trash stays per layer. It then opens a thread session to check,
 * through the workspace provider, the titles, properties and exported config, and that a derived
 * workspace in use by another cannot be deleted.
 */
package eu.velvevo.wspodb.wsp;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A draft ("draft", over "db") and two derived workspaces ("en" and "fr", "fr" looking in "en"
 * first) declared in the shipped universe, over HTTP and through their provider.
 */
public class OdbWspLayersTest {

  @TempDir
  Path fDataRoot;

  Path fConfig;

  TestServer fServer;

  @BeforeEach
  void start() throws Exception {
    // Each systemPackDescPath value is prefixed with this absolute WEB-INF path, because the
    // config is now read from the temporary folder.
    String vWebInf = Path.of("src/main/webapp/WEB-INF").toAbsolutePath() + "/";
    fConfig = fDataRoot.resolve("universe.xml");
    // String.replace needs the exact "db" element text; if the shipped config spelled it
    // differently, the three extra workspaces would silently be missing.
    Files.writeString(fConfig, Files.readString(Path.of(TestServer.SHIPPED_CONFIG)).replace("systemPackDescPath=\"", "systemPackDescPath=\"" + vWebInf)
        .replace("<wsp code=\"db\" title=\"Database workspace\"/>", "<wsp code=\"db\" title=\"Database workspace\"/><wsp code=\"draft\" wspRef=\"db\" draftTitle=\"v2\"/>"
            + "<wsp code=\"en\" wspMaster=\"db\" drvAxis=\"en\"/><wsp code=\"fr\" wspMaster=\"db\" drvAxis=\"fr\"><a k=\"drvDefaultSrcFindPath\"><s>en</s></a></wsp>"));
    fServer = new TestServer(fDataRoot, fConfig.toString());
  }

  @AfterEach
  void stop() throws Exception {
    fServer.close();
  }

  /**
   * Sends pContent as the PUT body; any status other than 200 fails the test, with the response
   * body as the message.
   */
  void put(String pWsp, String pUri, String pContent) throws Exception {
    HttpResponse<String> vResp = fServer.send("PUT", q("wspSrc", "PutSrc", pWsp, "refUri", pUri), pContent);
    assertEquals(200, vResp.statusCode(), vResp.body());
  }

  String get(String pWsp, String pUri) throws Exception {
    HttpResponse<String> vResp = fServer.get(q("wspSrc", "GetSrc", pWsp, "refUri", pUri));
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  @Test
  void draftAndDerivedWorkspaces() throws Exception {
    put("db", "/a.xml", "ref-a");
    put("db", "/d/b.xml", "ref-b");
    put("draft", "/a.xml", "drf-a");
    put("draft", "/n/x.xml", "drf-x");
    put("en", "/a.xml", "en-a");
    // The restart on the same data root and config shows that the writes persisted.
    fServer.close();
    fServer = new TestServer(fDataRoot, fConfig.toString());
    // The draft serves its own a.xml and x.xml and falls back to db for /d/b.xml, while db keeps
    // ref-a.
    assertEquals("drf-a|ref-b|ref-a|drf-x", get("draft", "/a.xml") + "|" + get("draft", "/d/b.xml") + "|" + get("db", "/a.xml") + "|" + get("draft", "/n/x.xml"));
    // x.xml exists only in the draft layer.
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "db", "refUri", "/n/x.xml")).statusCode());
    // fr has no a.xml of its own, so it gets en-a from "en" through drvDefaultSrcFindPath, before
    // reaching db; /d/b.xml comes from db.
    assertEquals("en-a|en-a|ref-b", get("en", "/a.xml") + "|" + get("fr", "/a.xml") + "|" + get("fr", "/d/b.xml"));
    assertTrue(get("fr", "").contains("\"children\":[{\"uri\":\"/a.xml\""), get("fr", ""));

    // A source deleted in a layer goes to that layer's trash, and is restored in that layer alone.
    for(String vWsp : new String[] {"draft", "en"}) {
      put(vWsp, "/plans/spring.txt", "spring");
      assertEquals(200, fServer.get(q("wspSrc", "Delete", vWsp, "refUri", "/plans/spring.txt")).statusCode());
      assertTrue(fServer.get(q("history", "ListTrashedNodes", vWsp, "refUriLive", "/plans")).body().contains("\"uri\":\"/plans/spring.txt\""), vWsp);
      assertEquals(200, fServer.get(q("history", "RestoreFromTrash", vWsp, "refUriLive", "/plans", "refUriHist", "/plans/spring.txt")).statusCode());
      assertEquals("spring", get(vWsp, "/plans/spring.txt"));
    }
    // A source written and restored in a layer never reaches db.
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "db", "refUri", "/plans/spring.txt")).statusCode());

    IUniverse vUniverse = fServer.getUniverse();
    // Provider calls run inside a thread session, which is ended in finally.
    vUniverse.startThreadSession();
    try {
      OdbWspProvider vProvider = ((OdbWspDefinition) ((IRepositoryHandler) vUniverse.getService("repos")).getRepository().getWsp("db", true).getWspDefinition()).getWspProvider();
      // The draft title is the db title plus " [v2]", taken from draftTitle; the fr title is the
      // db title plus " - fr", taken from drvAxis.
      assertEquals("Database workspace [v2]|Database workspace - fr", vProvider.getWspDefinition("draft").getWspTitle() + "|" + vProvider.getWspDefinition("fr").getWspTitle());
      assertEquals("en", vProvider.getWspDefinition("fr").getWspProperties().getAttribute("drvDefaultSrcFindPath"));
      StringBuilder vExport = new StringBuilder();
      vProvider.getWspDefinition("draft").exportConfig(new XmlWriterAppendable(vExport), null);
      vProvider.getWspDefinition("fr").exportConfig(new XmlWriterAppendable(vExport), null);
      // The export writes the referenced workspace as "${db}" and keeps fr's
      // drvDefaultSrcFindPath.
      assertEquals("<wsp code=\"draft\" wspRef=\"${db}\" draftTitle=\"v2\"></wsp><wsp code=\"fr\" wspMaster=\"${db}\" drvAxis=\"fr\"><a k=\"drvDefaultSrcFindPath\"><s>en</s></a></wsp>", vExport.toString());

      // "en" cannot be deleted while "fr" uses it; once "fr" is deleted, deleting "en" succeeds.
      assertTrue(assertThrows(Exception.class, () -> vProvider.getWspDefinition("en").deleteWsp(null)).getMessage().contains("used by an other derivated wsp"));
      vProvider.getWspDefinition("fr").deleteWsp(null);
      vProvider.getWspDefinition("en").deleteWsp(null);
      assertNull(vProvider.getWspDefinition("en"));
    } finally {
      vUniverse.endThreadSession();
    }
  }

}
