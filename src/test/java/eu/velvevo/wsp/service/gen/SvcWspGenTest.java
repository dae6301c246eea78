/*
 * Starts a fresh shipped server for each test and drives the wspGen actions on /home.site with the
 * gen_web module. gen puts the fixed refUri and codeGen pairs before the caller's pairs and
 * requires a 200 answer. The first test covers InfoGen before any generation and a generation with
 * skin, mode and language props that publishes the page, the /pub/web files and the skin files
 * into the dest folder. It also covers storing extras infos. The second test covers failed
 * generations reported through a traces file, and errors for an item without the generator or an
 * item that does not exist.
 */
package eu.velvevo.wsp.service.gen;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wspGen service of the shipped universe over HTTP: the generation of an item of type "site" by
 * its module gen_web, its information and its extras.
 */
public class SvcWspGenTest {

  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @BeforeEach
  void start() throws Exception {
    // Each test gets its own server on its own temporary root, so no sources carry over between
    // tests.
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
  }

  @AfterEach
  void stop() throws Exception {
    fServer.close();
  }

  void put(String pUri, String pContent) throws Exception {
    assertEquals(200, fServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", pUri), pContent).statusCode());
  }

  String gen(String pCdAction, String... pNamesValues) throws Exception {
    // Four slots hold the fixed pairs, followed by the caller's pairs; for example gen("Generate",
    // "props", p) sends refUri=/home.site, codeGen=gen_web, props=p.
    String[] vParams = new String[pNamesValues.length + 4];
    System.arraycopy(new String[] {"refUri", "/home.site", "codeGen", "gen_web"}, 0, vParams, 0, 4);
    System.arraycopy(pNamesValues, 0, vParams, 4, pNamesValues.length);
    HttpResponse<String> vResp = fServer.get(q("wspGen", pCdAction, "main", vParams));
    // The body is passed as the failure message, so a wrong status shows the server's answer.
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  @Test
  void infoGenerateAndExtras() throws Exception {
    put("/pub/web/style.css", "body{}");
    put("/skins/web/blue/skin.css", ".blue{}");
    put("/home.site", "<site><page url='index.html'><mainZone><h1>Home</h1></mainZone></page></site>");
    // Before any generation the status is noGen, and the skin found under /skins/web/blue is
    // listed with owner main and title blue.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gen code=\"gen_web\" title=\"Web site\" uriSubInst=\"/~gen/web/home.site\" status=\"noGen\">"
        + "<skin code=\"blue\" owner=\"main\" title=\"blue\"/></gen>", gen("InfoGen"));

    String vGen = gen("Generate", "props", "{\"skin\":\"blue\",\"mode\":\"full\",\"lang\":\"fr\"}");
    // lastGen is matched by pattern because it holds the date and time of the run; the props come
    // back as attributes.
    assertTrue(vGen.matches(".*status=\"ok\" lastGen=\"[0-9/]+ [0-9:]+\" uriPub=\"/~gen/web/home.site/dest/index.html\" mode=\"full\" skin=\"blue\" lang=\"fr\">.*"), vGen);
    // The page holds its mainZone content, style.css is copied from /pub/web, and skin.css comes
    // from the chosen skin blue.
    assertEquals("<h1>Home</h1>|body{}|.blue{}", fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/index.html")).body() + "|"
        + fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/style.css")).body() + "|"
        + fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/skin.css")).body());

    // The update answers 204 with no body.
    assertEquals(204, fServer.get(q("wspGen", "UpdateExtrasInfos", "main", "refUri", "/home.site", "codeGen", "gen_web", "extrasInfos", "{\"a\":[1,\"<\"]}")).statusCode());
    // The stored JSON is escaped as XML text inside extrasInfos, so '<' becomes &lt;.
    assertTrue(gen("InfoGen").endsWith("<extrasInfos>{\"a\":[1,\"&lt;\"]}</extrasInfos></gen>"));
    // Malformed JSON is rejected with status 500.
    assertTrue(fServer.get(q("wspGen", "UpdateExtrasInfos", "main", "refUri", "/home.site", "codeGen", "gen_web", "extrasInfos", "{a")).statusCode() == 500);
  }

  @Test
  void failedGenerationAndErrors() throws Exception {
    put("/home.site", "<site><page url='index.html'><mainZone>x</mainZone></page><page url='b.html'/></site>");
    // An unknown skin fails the whole generation, and the answer points to the traces file in
    // dest.
    String vGen = gen("Generate", "props", "{\"skin\":\"red\"}");
    assertTrue(vGen.contains("status=\"failed\"") && vGen.contains("uriTraces=\"/~gen/web/home.site/dest/~traces.txt\""), vGen);
    assertTrue(fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/~traces.txt")).body().contains("Skin 'red' unknown."));

    // Without props, page b.html has no mainZone and is reported in the traces, yet index.html is
    // still written.
    gen("Generate");
    assertTrue(fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/~traces.txt")).body().contains("Zone 'mainZone' not found in the page 'b.html'."));
    assertEquals("x", fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/index.html")).body());

    put("/a.xml", "<a/>");
    HttpResponse<String> vResp = fServer.get(q("wspGen", "InfoGen", "main", "refUri", "/a.xml", "codeGen", "gen_web"));
    // gen is not used here because it would assert 200; /a.xml has no gen_web module, so the
    // answer is 500.
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Generator 'gen_web' unknown for the item '/a.xml'."));
    assertTrue(fServer.get(q("wspGen", "Generate", "main", "refUri", "/none.site", "codeGen", "gen_web")).body().contains("Item '/none.site' not found."));
  }

}
