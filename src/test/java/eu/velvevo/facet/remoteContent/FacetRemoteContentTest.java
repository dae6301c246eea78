/*
 * Runs the standin.ItemFacet main on items of workspace main in a temporary data root, against a
 * RemoteSite HTTP server, and checks what it prints for each outType. The config is the shipped
 * universe rewritten two ways: the system pack path is made absolute, and remoteContent gets a
 * provider that admits loopback hosts. The ExecFrameHttpServlet config property points the main at
 * this config and is cleared in the finally. facet captures System.out around each call.
 */
package eu.velvevo.facet.remoteContent;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.service.remotecontent.RemoteSite;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ItemFacet;

/**
 * The remote-content facet of the shipped item type "remote" of the workspace type "base", given by the start
 * standin.ItemFacet on an item of the workspace "main", against the remote server stand-in on loopback (the shipped
 * universe's remoteContent then admits loopback servers).
 */
public class FacetRemoteContentTest {

  @TempDir
  Path fDir;

  /** What the start prints for the item, the outType and the other transform params. */
  static String facet(String pItemUri, String pOutType, String pParams) throws Exception {
    // System.out is swapped for a buffer and restored in the finally, even when main throws.
    // Autoflush true sends every println straight into the buffer.
    PrintStream vOut = System.out;
    ByteArrayOutputStream vPrinted = new ByteArrayOutputStream();
    System.setOut(new PrintStream(vPrinted, true, StandardCharsets.UTF_8));
    try {
      // The arguments are workspace, item URI and outType, followed by the transform params only
      // when some are given.
      ItemFacet.main(pParams == null ? new String[] {"main", pItemUri, pOutType} : new String[] {"main", pItemUri, pOutType, pParams});
    } finally {
      System.setOut(vOut);
    }
    // strip drops the line break that follows the printed value.
    return vPrinted.toString(StandardCharsets.UTF_8).strip();
  }

  @Test
  void givesTheOutputsOfTheLocationInTheItemOrInTheParameters() throws Exception {
    try(RemoteSite vSite = new RemoteSite(fDir)) {
      // WEB-INF is made absolute from the working directory and prefixed to systemPackDescPath, so
      // the copied config in fDir still reaches the packs.
      String vBase = vSite.fBase, vWebInf = Path.of("src/main/webapp/WEB-INF").toAbsolutePath() + "/";
      Path vConfig = Files.writeString(fDir.resolve("universe-facet.xml"), Files.readString(Path.of(TestServer.SHIPPED_CONFIG))
          .replace("systemPackDescPath=\"", "systemPackDescPath=\"" + vWebInf).replace("code=\"remoteContent\"/>",
              "code=\"remoteContent\"><provider type=\"eu.velvevo.core.service.remotecontent.spi.HttpRCSpi\" ipLocal=\"true\" scDepot=\"true\"/></service>"));
      // Files under data/wsps/main/src/links are the items addressed below as /links/....
      Path vItems = Files.createDirectories(fDir.resolve("data/wsps/main/src/links"));
      Files.writeString(vItems.resolve("page.remote"), "<remote url=\"" + vBase + "/site/page.txt\"/>");
      // An item without a url gives the refused case below.
      Files.writeString(vItems.resolve("none.remote"), "<remote/>");
      System.setProperty(ExecFrameHttpServlet.PROP_universeConfig, vConfig.toString());
      try {
        assertEquals("hello", facet("/links/page.remote", "CONTENT", null));
        assertEquals("page.txt", facet("/links/page.remote", "FILENAME", null));
        assertEquals("200", facet("/links/page.remote", "STATUS", null));
        assertEquals("text/plain", facet("/links/page.remote", "CONTENT_TYPE", null));
        // With a transform, the FILENAME output runs through codeParser as text/plain and comes
        // back wrapped in code and ln elements.
        assertEquals("<code type=\"text/plain\"><ln>page.txt</ln></code>", facet("/links/page.remote", "FILENAME", "transform=codeParser&srcMimeType=text/plain"));
        // A refused item ends the start in failure, with the facet's message published.
        ByteArrayOutputStream vLog = new ByteArrayOutputStream();
        PrintStream vLogStream = new PrintStream(vLog, true, StandardCharsets.UTF_8);
        // While subscribed, log messages are written as strings into vLog. Unsubscribing in the
        // finally keeps later logging out of it.
        LogMgr.subscribeAsString(vLogStream, false);
        try {
          assertThrows(Exception.class, () -> facet("/links/none.remote", "LOCATION", null));
        } finally {
          LogMgr.unsubscribeAsString(vLogStream, false);
        }
        assertTrue(vLog.toString(StandardCharsets.UTF_8).contains("Adresse introuvable."));

        String vDepot = "location=" + vBase + "/depot/doc/page.html";
        // The location parameter takes the place of the item's url. The web view's relative path
        // resolves against the page's directory with the space percent-encoded: /depot/doc/ +
        // "web/index page.html" gives /depot/doc/web/index%20page.html.
        assertEquals(vBase + "/depot/doc/web/index%20page.html", facet("/links/page.remote", "LOCATION", "scPortalView=web&" + vDepot));
        // A subPath is appended to the page URL itself, not to its directory.
        assertEquals(vBase + "/depot/doc/page.html/print.pdf", facet("/links/page.remote", "LOCATION", "scPortalView=print&" + vDepot));
        assertTrue(facet("/links/page.remote", "CONTENT", "scPortalView=infoViews&" + vDepot).startsWith("{\"views\":{\"web\":{\"path\":\"web/index page.html\"}"));
        // PERMALINK returns the permaLink from the InfoViews answer, and LIVELINK maps the @2 form
        // back to the plain page.
        assertEquals(vBase + "/depot/doc@2/page.html", facet("/links/page.remote", "PERMALINK", vDepot));
        assertEquals(vBase + "/depot/doc/page.html", facet("/links/page.remote", "LIVELINK", "location=" + vBase + "/depot/doc@2/page.html"));
      } finally {
        System.clearProperty(ExecFrameHttpServlet.PROP_universeConfig);
      }
    }
  }

}
