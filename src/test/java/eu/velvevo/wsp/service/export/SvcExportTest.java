/*
 * Drives the export service through an HTTP test server: three sources are written, then Export
 * answers with a zip of the chosen sources. The zip is read back by entries into a sorted map from
 * entry name to text. Request options decide whether the metadata entries .wspmeta and .wsporigin
 * are included, and the origin records the scope, mode, link and each requested uri. An unknown
 * source, format or workspace is reported in the response body.
 */
package eu.velvevo.wsp.service.export;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export service of the shipped universe over HTTP: the scar archive of chosen sources.
 */
public class SvcExportTest {

  @TempDir
  Path fDataRoot;

  /** @return the entries of a zip, by name, with their content. */
  public static Map<String, String> entries(byte[] pZip) throws Exception {
    // A TreeMap sorts the names, so key sets print in a stable order; a folder entry such as docs/
    // has no data and maps to an empty string.
    Map<String, String> vEntries = new TreeMap<>();
    try(ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      // Each getNextEntry positions the stream on that entry's data, so readAllBytes reads only
      // that entry, up to its end.
      for(ZipEntry vEntry; (vEntry = vIn.getNextEntry()) != null;)
        vEntries.put(vEntry.getName(), new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
    return vEntries;
  }

  @Test
  void exportScar() throws Exception {
    try(TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/docs/a.xml"), "<a/>");
      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/docs/sub/b.xml"), "<b/>");
      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/other.xml"), "<o/>");

      // refUris is a JSON array; /docs brings its whole subtree, the sub folder included, next to
      // /other.xml.
      HttpResponse<byte[]> vResp = vServer.getBytes(q("export", "Export", "main", "refUris", "[\"/docs\",\"/other.xml\"]", "scope", "node", "mode", "m", "link", "l"));
      assertEquals(200, vResp.statusCode());
      assertEquals("application/zip", vResp.headers().firstValue("Content-Type").orElse(null));
      Map<String, String> vEntries = entries(vResp.body());
      assertEquals("[.wspmeta, .wsporigin, docs/, docs/a.xml, docs/sub/, docs/sub/b.xml, other.xml]", vEntries.keySet().toString());
      assertEquals("<b/>", vEntries.get("docs/sub/b.xml"));
      assertEquals("<wspMeta code=\"main\" title=\"Main workspace\"/>", vEntries.get(".wspmeta"));
      // The date is matched as digits because it changes on each run; the src elements follow the
      // order of refUris.
      assertTrue(vEntries.get(".wsporigin").matches("<wspOrigin wsp=\"main\" date=\"\\d+\" scope=\"node\" mode=\"m\" link=\"l\"><src uri=\"/docs\"/><src uri=\"/other.xml\"/></wspOrigin>"));

      // With both include flags false only the source remains, and the download name ends with the
      // uri's file name plus .scar.
      vResp = vServer.getBytes(q("export", "Export", "main", "refUris", "[\"/other.xml\"]", "includeWspMeta", "false", "includeWspOrigin", "false"));
      assertEquals("[other.xml]", entries(vResp.body()).keySet().toString());
      assertTrue(vResp.headers().firstValue("Content-Disposition").orElse("").endsWith("other.xml.scar"));

      // A missing uri among existing ones is reported in the body by its uri.
      assertTrue(vServer.get(q("export", "Export", "main", "refUris", "[\"/docs\",\"/none.xml\"]")).body().contains("Source '/none.xml' not found."));
      assertTrue(vServer.get(q("export", "Export", "main", "refUris", "[\"/docs\"]", "format", "tar")).body().contains("Export format 'tar' unknown."));
      assertTrue(vServer.get(q("export", "Export", "nowsp", "refUris", "[\"/docs\"]")).body().contains("Workspace 'nowsp' unknown."));
    }
  }

}
