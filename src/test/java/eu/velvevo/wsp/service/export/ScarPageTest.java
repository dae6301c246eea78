/*
 * Runs the shipped server on a temporary root, writes one source and a site whose page is made by
 * ScarPage, and generates the site with gen_web. The archive published for the page holds the
 * sources named by its scar element, plus an origin entry that records the requested scope. A
 * second site names a source that does not exist; its generation fails and the reason is written
 * to the traces file.
 */
package eu.velvevo.wsp.service.export;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A page of a generated site (wspGen) made by ScarPage: the scar of the sources its scar element
 * names.
 */
public class ScarPageTest {

  @TempDir
  Path fDataRoot;

  @Test
  void scarPageInGeneratedSite() throws Exception {
    try(TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/docs/a.xml"), "<a/>");
      // resultExtension '.scar' names the published page docs.scar, and includeWspMeta false keeps
      // .wspmeta out of the archive.
      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/home.site"), "<site><page url='docs' type='" + ScarPage.class.getName()
          + "' resultExtension='.scar'><mainZone><scar includeWspMeta='false' scope='node'><src path='/docs'/></scar></mainZone></page></site>");
      String vGen = vServer.get(q("wspGen", "Generate", "main", "refUri", "/home.site", "codeGen", "gen_web")).body();
      assertTrue(vGen.contains("status=\"ok\"") && vGen.contains("uriPub=\"/~gen/web/home.site/dest/docs.scar\""), vGen);
      byte[] vScar = vServer.getBytes(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/docs.scar")).body();
      // The archive keeps the origin entry and the /docs folder with its one file; the names are
      // sorted by the TreeMap of entries.
      assertEquals("[.wsporigin, docs/, docs/a.xml]", SvcExportTest.entries(vScar).keySet().toString());
      assertTrue(SvcExportTest.entries(vScar).get(".wsporigin").contains("scope=\"node\""));

      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/home.site"), "<site><page url='docs' type='" + ScarPage.class.getName()
          + "'><mainZone><scar><src path='/none'/></scar></mainZone></page></site>");
      // Without resultExtension the output uri differs, so this case is checked only through the
      // status and the traces file.
      assertTrue(vServer.get(q("wspGen", "Generate", "main", "refUri", "/home.site", "codeGen", "gen_web")).body().contains("status=\"failed\""));
      assertTrue(vServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/~gen/web/home.site/dest/~traces.txt")).body().contains("Source '/none' not found."));
    }
  }

}
