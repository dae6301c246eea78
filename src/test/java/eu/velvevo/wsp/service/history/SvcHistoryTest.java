/*
 * Drives the history service on workspace main through a fresh shipped server per test, with
 * wspSrc used to write and delete sources. Each history action answers JSON listing srcNodes; uris
 * extracts the uri of each node, so each test reads the trash or version list after every change.
 * The tests cover sending sources to the trash and then restoring or purging them, the trash of an
 * air item, the versions left by successive writes, and the refusal of requests when enhanced
 * security is on.
 */
package eu.velvevo.wsp.service.history;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history service of the shipped universe over HTTP: the trash and the past versions of the
 * sources of the file-system workspace "main".
 */
public class SvcHistoryTest {

  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @BeforeEach
  void start() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
  }

  @AfterEach
  void stop() throws Exception {
    // enhancedSecurity is a process-wide property, so it is reset here; otherwise later tests
    // would also be refused.
    SystemProps.setLocalProperty(ScSecurity.PROP_enhancedSecurity, null);
    fServer.close();
  }

  String ok(String pPathAndQuery) throws Exception {
    HttpResponse<String> vResp = fServer.get(pPathAndQuery);
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  /** @return the uris of the srcNodes of the answer. */
  @SuppressWarnings("unchecked")
  List<Object> uris(String pPathAndQuery) throws Exception {
    // The answer must be a JSON object; srcNodes is read as a list of objects, each carrying a
    // uri.
    Map<String, Object> vAnswer = (Map<String, Object>) new JsonParser().parseValue(ok(pPathAndQuery));
    return ((List<Map<String, Object>>) vAnswer.get("srcNodes")).stream().map(pNode -> pNode.get("uri")).collect(Collectors.toList());
  }

  void put(String pUri, String pContent) throws Exception {
    assertEquals(200, fServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", pUri), pContent).statusCode());
  }

  @Test
  void trash() throws Exception {
    put("/d/a.xml", "a1");
    put("/d/b.xml", "b1");
    // One Delete with refUris sends both sources to the trash.
    ok(q("wspSrc", "Delete", "main", "refUris", "[\"/d/a.xml\",\"/d/b.xml\"]"));
    // The trash of the live folder /d lists the former uris, a.xml before b.xml.
    assertEquals(List.of("/d/a.xml", "/d/b.xml"), uris(q("history", "ListTrashedNodes", "main", "refUriLive", "/d")));
    assertTrue(ok(q("history", "ListTrashedNodes", "main", "refUriLive", "/d")).contains("\"srcTrashed\":true"));

    // Each action answers with the trash left afterwards: restoring a.xml leaves only b.xml.
    assertEquals(List.of("/d/b.xml"), uris(q("history", "RestoreFromTrash", "main", "refUriLive", "/d", "refUriHist", "/d/a.xml")));
    assertEquals("a1", ok(q("wspSrc", "GetSrc", "main", "refUri", "/d/a.xml")));
    // Permanent deletion empties the trash here, so restoring b.xml afterwards finds nothing.
    assertEquals(List.of(), uris(q("history", "DeletePermanentlyFromTrash", "main", "refUriLive", "/d", "refUriHist", "/d/b.xml")));
    assertTrue(fServer.get(q("history", "RestoreFromTrash", "main", "refUriLive", "/d", "refUriHist", "/d/b.xml")).body().contains("not found in the trash"));

    // a.xml is trashed again and a new a.xml is written, so the restore would overwrite a live
    // source and is refused.
    ok(q("wspSrc", "Delete", "main", "refUri", "/d/a.xml"));
    put("/d/a.xml", "a2");
    assertTrue(fServer.get(q("history", "RestoreFromTrash", "main", "refUriLive", "/d", "refUriHist", "/d/a.xml")).body().contains("A source exists already"));
  }

  @Test
  void airTrash() throws Exception {
    put("/i.xml", "i");
    // The /~air/ uri that MoveToAir assigned is cut out of its JSON answer.
    String vAir = ok(q("wspSrc", "MoveToAir", "main", "refUris", "[\"/i.xml\"]")).replaceFirst("(?s).*\"uri\":\"(/~air/[^\"]+)\".*", "$1");
    ok(q("wspSrc", "Delete", "main", "refUri", vAir));
    // A deleted air item is listed in the trash under the live uri /~air.
    assertEquals(List.of(vAir), uris(q("history", "ListTrashedNodes", "main", "refUriLive", "/~air")));
    ok(q("history", "RestoreFromTrash", "main", "refUriLive", "/~air", "refUriHist", vAir));
    assertEquals("i", ok(q("wspSrc", "GetSrc", "main", "refUri", vAir)));
    // Restoring takes the item out of that trash, so the list is empty again.
    assertEquals(List.of(), uris(q("history", "ListTrashedNodes", "main", "refUriLive", "/~air")));
  }

  @Test
  void history() throws Exception {
    put("/h.xml", "v1");
    put("/h.xml", "v2");
    put("/h.xml", "v3");
    List<Object> vVersions = uris(q("history", "ListHistoryNodes", "main", "refUriLive", "/h.xml"));
    // Three writes leave two past versions, and the older one comes second in the list.
    assertEquals(2, vVersions.size());
    String vFirst = (String) vVersions.get(1);
    assertTrue(vFirst.startsWith("/h.xml/~history/"));

    // The restore itself adds a version: the list grows from two to three while the source reads
    // v1 again.
    assertEquals(3, uris(q("history", "RestoreFromHistory", "main", "refUriLive", "/h.xml", "refUriHist", vFirst)).size());
    assertEquals("v1", ok(q("wspSrc", "GetSrc", "main", "refUri", "/h.xml")));
    // Deleting a version drops it from the returned list, and restoring it afterwards fails.
    assertFalse(uris(q("history", "DeletePermanentlyFromHistory", "main", "refUriLive", "/h.xml", "refUriHist", vFirst)).contains(vFirst));
    assertTrue(fServer.get(q("history", "RestoreFromHistory", "main", "refUriLive", "/h.xml", "refUriHist", vFirst)).body().contains("not found in the history"));
  }

  @Test
  void enhancedSecurityRefusesUnknownUsers() throws Exception {
    // Setting the property after the server has started still affects the requests that follow.
    SystemProps.setLocalProperty(ScSecurity.PROP_enhancedSecurity, "true");
    // The history service refuses the unknown caller with 403.
    assertEquals(403, fServer.get(q("history", "ListTrashedNodes", "main", "refUriLive", "")).statusCode());
    // For wspSrc the refusal body names the dialog and action, dialog.wspSrc#GetSrc.
    assertTrue(fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "")).body().contains("dialog.wspSrc#GetSrc"));
  }

}
