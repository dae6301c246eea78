/*
 * Tests remoteContent against a RemoteSite started once for the class in a shared temporary
 * folder; sBase is its base URL and fServer its TestServer. The tests expect that server to
 * migrate old.invalid URLs and to map the site: alias to sBase/site/. HTTP calls pass one JSON
 * value as a URL-encoded query parameter, while the Java API test calls the service object from
 * the universe. One test starts its own TestServer on the shipped config to check that its default
 * provider refuses local and private addresses.
 */
package eu.velvevo.core.service.remotecontent;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;

import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.src.transform.TfmParams;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remoteContent service over HTTP and through its Java API, against a remote server stand-in on
 * loopback.
 */
public class RemoteContentTest {

  @TempDir
  static Path sDir;

  static RemoteSite sSite;

  static String sBase;

  @BeforeAll
  static void start() throws Exception {
    sSite = new RemoteSite(sDir);
    sBase = sSite.fBase;
  }

  @AfterAll
  static void stop() throws Exception {
    sSite.close();
  }

  /**
   * pParam names the query parameter that carries the JSON, e.g. urls or request.
   */
  static HttpResponse<String> call(TestServer pServer, String pCdAction, String pParam, String pJson) throws Exception {
    return pServer.get("/svc/remoteContent?cdaction=" + pCdAction + "&" + pParam + "=" + URLEncoder.encode(pJson, StandardCharsets.UTF_8));
  }

  static String read(ISrcNode pNode) throws Exception {
    return new String(pNode.newInputStream(false).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void migrateUrlsByTheConfiguredRules() throws Exception {
    HttpResponse<String> vResp = call(sSite.fServer, "MigrateUrls", "urls", "[\"http://old.invalid/site/a?x=1#f\",\"" + sBase + "/v1/b\",\"http://other.invalid/c\"]");
    assertEquals(200, vResp.statusCode());
    // Any \/ escapes are undone before comparing. old.invalid/site becomes sBase/site with query
    // and fragment kept, sBase/v1/b becomes sBase/site/b, and other.invalid is left as it is.
    assertEquals("[\"" + sBase + "/site/a?x=1#f\",\"" + sBase + "/site/b\",\"http://other.invalid/c\"]", vResp.body().replace("\\/", "/"));
  }

  @Test
  void checkReachableUrlsAndGetContentThroughTheConfiguredProvider() throws Exception {
    // The site page counts as reachable; the ftp URL does not.
    assertEquals("[true,false]", call(sSite.fServer, "CheckReachableUrls", "urls", "[\"" + sBase + "/site/page.txt\",\"ftp://127.0.0.1/x\"]").body());

    // The request (by an alias) is sent and the remote answer comes back as the response.
    HttpResponse<String> vResp = call(sSite.fServer, "GetContent", "request", "{\"url\":\"site:echo\",\"method\":\"POST\",\"headers\":{\"X-Test\":\"t\"},\"body\":\"abc\"}");
    // The remote's status, content type and body come back as the response. The echo body joins
    // the method, the X-Test header and the posted body.
    assertEquals(201, vResp.statusCode());
    assertEquals("text/plain", vResp.headers().firstValue("Content-Type").get());
    assertEquals("POST t abc", vResp.body());
  }

  @Test
  void theDefaultProviderRefusesLocalAndPrivateAddresses(@TempDir Path pDir) throws Exception {
    try(TestServer vShipped = new TestServer(pDir, TestServer.SHIPPED_CONFIG)) {
      assertEquals("[false,false,false,true]", call(vShipped, "CheckReachableUrls", "urls", "[\"" + sBase + "/site/page.txt\",\"http://10.1.2.3/\",\"http://[fd00::1]/\",\"http://198.51.100.7/\"]").body());
      HttpResponse<String> vResp = call(vShipped, "GetContent", "request", "{\"url\":\"" + sBase + "/site/page.txt\"}");
      // GetContent for a refused address answers 403 with "not allowed".
      assertEquals(403, vResp.statusCode());
      assertTrue(vResp.body().contains("not allowed"), vResp.body());
    }
  }

  @Test
  void javaApiOfExportGenerationAndTheFacet() throws Exception {
    ISvcRemoteContent vSvc = (ISvcRemoteContent) sSite.fServer.getUniverse().getService("remoteContent");
    // "site:page.txt" is the alias form of sBase/site/page.txt, as aliasUrl and unaliasUrl show
    // below.
    ISrcNode vNode = vSvc.getContent("site:page.txt", false);
    assertEquals("text/plain", vNode.getContentType());
    assertEquals("hello", read(vNode));

    // codeParser with srcMimeType text/javascript turns the script into XML, with var marked as a
    // keyword and 1 as a number.
    vNode = vSvc.getContent(sBase + "/site/code.js", false, TfmParams.newTfmParamsByQueryString("transform=codeParser&srcMimeType=text/javascript", "UTF-8"));
    assertEquals("<code type=\"text/javascript\"><ln><keyword>var</keyword> a = <number>1</number>;</ln></code>", read(vNode));
    // A chain whose transforms are all unknown leaves the content as it is.
    assertEquals("var a = 1;", read(vSvc.getContent(sBase + "/site/code.js", false, TfmParams.newTfmParamsOfType("unknown"))));

    // report.txt is not in the URL path, so the filename comes from the remote answer, not from
    // the URL alone.
    assertEquals("report.txt", vSvc.getFilename(sBase + "/site/report"));
    assertEquals("page.txt", vSvc.getFilename("site:page.txt"));
    assertEquals("text/javascript", vSvc.getContentType(sBase + "/site/code.js"));
    assertEquals(200, vSvc.getStatus(sBase + "/site/page.txt"));
    assertEquals(404, vSvc.getStatus(sBase + "/site/none"));
    // getPermaLink adds version @2 to the doc segment; getLiveLink removes it from the path and
    // leaves the @1 in the query untouched.
    assertEquals(sBase + "/depot/doc@2/page.html", vSvc.getPermaLink(sBase + "/depot/doc/page.html"));
    assertEquals(sBase + "/depot/doc/page.html?v=@1", vSvc.getLiveLink(sBase + "/depot/doc@2/page.html?v=@1"));
    assertEquals("site:a/b?c", vSvc.aliasUrl(sBase + "/site/a/b?c"));
    assertEquals(sBase + "/site/a/b?c", vSvc.unaliasUrl("site:a/b?c"));
  }

}
