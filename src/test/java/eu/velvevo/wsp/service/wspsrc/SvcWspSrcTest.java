/*
 * Runs the shipped server on a fresh temporary root per test and calls the wspSrc actions over
 * HTTP. Results are checked both in the answers and in the files under wsps/main/src. q builds
 * every request here and in the other service tests: the service name selects /svc/<name>,
 * cdaction and param carry the action and the workspace code, and the remaining arguments are
 * name/value pairs. The tests cover reading, writing and deleting sources, copying from another
 * workspace with renaming of colliding names, moving, renaming and duplicating, roles, fields, end
 * points with their mvcc counter, and air items.
 */
package eu.velvevo.wsp.service.wspsrc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wspSrc service of the shipped universe over HTTP, on its file-system workspace "main".
 */
public class SvcWspSrcTest {

  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @BeforeEach
  void start() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
  }

  @AfterEach
  void stop() throws Exception {
    fServer.close();
  }

  /** @return the path and query of a request to pSvc: cdaction, param, then names and values. */
  public static String q(String pSvc, String pCdAction, String pWsp, String... pNamesValues) {
    // The action and the workspace code are appended unencoded, so they must already be safe in a
    // URL.
    StringBuilder vBuf = new StringBuilder("/svc/" + pSvc + "?cdaction=" + pCdAction + "&param=" + pWsp);
    // Arguments are read in pairs; with an odd count, the last name reads past the array and
    // throws ArrayIndexOutOfBoundsException.
    for(int i = 0; i < pNamesValues.length; i += 2)
      vBuf.append('&').append(pNamesValues[i]).append('=').append(URLEncoder.encode(pNamesValues[i + 1], StandardCharsets.UTF_8));
    return vBuf.toString();
  }

  String ok(String pPathAndQuery) throws Exception {
    HttpResponse<String> vResp = fServer.get(pPathAndQuery);
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  void put(String pUri, String pContent) throws Exception {
    assertEquals(200, fServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", pUri), pContent).statusCode());
  }

  Path src(String pUri) {
    // Maps a source uri to its file in workspace main; pUri must start with '/' to join the folder
    // correctly.
    return fDataRoot.resolve("wsps/main/src" + pUri);
  }

  @Test
  void getPutDelete() throws Exception {
    put("/docs/a.xml", "<a/>");
    assertEquals("<a/>", ok(q("wspSrc", "GetSrc", "main", "refUri", "/docs/a.xml")));
    // GetSrc on a folder answers JSON that lists its children with uri, name and status 1.
    assertTrue(ok(q("wspSrc", "GetSrc", "main", "refUri", "/docs")).contains("\"children\":[{\"uri\":\"/docs/a.xml\",\"name\":\"a.xml\",\"status\":1"));
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/docs/none.xml")).statusCode());
    assertTrue(fServer.get(q("wspSrc", "GetSrc", "other", "refUri", "/docs/a.xml")).body().contains("Workspace 'other' unknown."));
    // A uri that climbs out with .. is refused as an invalid source name.
    assertTrue(fServer.get(q("wspSrc", "GetSrc", "main", "refUri", "/../x")).body().contains("Invalid source name"));

    put("/docs/b.xml", "<b/>");
    // refUri and refUris are combined, so one call deletes both sources.
    ok(q("wspSrc", "Delete", "main", "refUri", "/docs/a.xml", "refUris", "[\"/docs/b.xml\"]"));
    assertFalse(Files.exists(src("/docs/a.xml")) || Files.exists(src("/docs/b.xml")));
  }

  @Test
  @Timeout(30)
  void copyFromAnotherWspRenamesCollidingNames() throws Exception {
    // The other workspace is created only as files on disk; the server finds it by its folder
    // under wsps.
    Path vOther = fDataRoot.resolve("wsps/other/src");
    Files.createDirectories(vOther.resolve("x"));
    Files.createDirectories(vOther.resolve("y"));
    Files.writeString(vOther.resolve("x/n.xml"), "x");
    Files.writeString(vOther.resolve("y/n.xml"), "y");
    Files.writeString(vOther.resolve("n.xml"), "root");
    // n_1.xml already exists in the target, so the renaming has to pass over it.
    put("/in/n_1.xml", "kept");
    String vBody = ok(q("wspSrc", "CopyTo", "main", "refUri", "/in", "refUris", "[\"/x/n.xml\",\"/y/n.xml\",\"/n.xml\"]", "options", "{\"fromWspCd\":\"other\"}"));
    // Three sources named n.xml land as n.xml, n_2.xml and n_3.xml, because n_1 is taken.
    assertTrue(vBody.contains("/in/n.xml") && vBody.contains("/in/n_2.xml") && vBody.contains("/in/n_3.xml"), vBody);
    // The copies follow the order of refUris, x then y then the root n.xml, and the existing
    // n_1.xml keeps its content.
    assertEquals("x|kept|y|root", Files.readString(src("/in/n.xml")) + "|" + Files.readString(src("/in/n_1.xml")) + "|" + Files.readString(src("/in/n_2.xml")) + "|"
        + Files.readString(src("/in/n_3.xml")));
    // CopyTo leaves the sources of the other workspace in place.
    assertTrue(Files.exists(vOther.resolve("x/n.xml")));
    assertTrue(fServer.get(q("wspSrc", "CopyTo", "main", "refUri", "/in", "refUris", "[\"/none.xml\"]", "options", "{\"fromWspCd\":\"other\"}")).body().contains("sourceNotFound"));
  }

  @Test
  void moveRenameDuplicate() throws Exception {
    put("/a/f.xml", "f");
    put("/b/a/o.xml", "o");
    // Moving /a into /b, where b/a already exists, merges the two folders: both files end up in
    // /b/a.
    ok(q("wspSrc", "MoveTo", "main", "refUri", "/b", "refUris", "[\"/a\"]"));
    assertEquals("f|o", Files.readString(src("/b/a/f.xml")) + "|" + Files.readString(src("/b/a/o.xml")));
    assertFalse(Files.exists(src("/a")));
    // Moving a folder into its own descendant is refused.
    assertTrue(fServer.get(q("wspSrc", "MoveTo", "main", "refUri", "/b/a", "refUris", "[\"/b\"]")).body().contains("into itself"));

    // For Rename and Duplicate, refUri is the new uri and refUris holds the source.
    ok(q("wspSrc", "Rename", "main", "refUri", "/b/a/g.xml", "refUris", "[\"/b/a/f.xml\"]"));
    assertTrue(Files.exists(src("/b/a/g.xml")) && !Files.exists(src("/b/a/f.xml")));
    ok(q("wspSrc", "Duplicate", "main", "refUri", "/b/a/h.xml", "refUris", "[\"/b/a/g.xml\"]"));
    assertEquals("f", Files.readString(src("/b/a/h.xml")));
    // Duplicating onto a uri that already exists fails with targetExistsOnCopy.
    assertTrue(fServer.get(q("wspSrc", "Duplicate", "main", "refUri", "/b/a/h.xml", "refUris", "[\"/b/a/g.xml\"]")).body().contains("targetExistsOnCopy"));
  }

  @Test
  void rolesFieldsAndEndPoints() throws Exception {
    put("/s/i.xml", "i");
    // Roles are keyed by user name, each with lists of allowed and denied roles.
    assertTrue(ok(q("wspSrc", "SetSpecifiedRoles", "main", "refUri", "/s", "options", "{\"bob\":{\"allowedRoles\":[\"author\"],\"deniedRoles\":[\"admin\"]},\"ann\":{\"allowedRoles\":[\"reader\"]}}"))
        .contains("\"roles\":{\"bob\":{\"allowedRoles\":[\"author\"],\"deniedRoles\":[\"admin\"]},\"ann\":"));
    // A null value removes that user's entry while the other entries stay.
    assertTrue(ok(q("wspSrc", "SetSpecifiedRoles", "main", "refUri", "/s", "options", "{\"ann\":null}")).contains("\"roles\":{\"bob\":{"));

    assertTrue(ok(q("wspSrc", "UpdateFields", "main", "refUri", "/s/i.xml", "options", "{\"title\":\"Hello\",\"n\":2}")).contains("\"fields\":{\"title\":\"Hello\",\"n\":2}"));
    // A field set to null is kept in the answer as null rather than dropped.
    assertTrue(ok(q("wspSrc", "UpdateFields", "main", "refUri", "/s/i.xml", "options", "{\"title\":null,\"n\":3}")).contains("\"fields\":{\"title\":null,\"n\":3}"));

    String vEndPoint = "{\"idx\":0,\"manifestUrl\":\"http://127.0.0.1/m\",\"cidProps\":{\"a\":1}}";
    // The sent mvcc 0 matches, so the update is accepted and mvcc becomes 1; idx is not stored in
    // the end point.
    assertTrue(ok(q("wspSrc", "UpdateCidEndPoints", "main", "refUri", "/s/i.xml", "options", "{\"mvcc\":0,\"endPoints\":[" + vEndPoint + "]}"))
        .contains("\"cidEndPoints\":{\"mvcc\":1,\"endPoints\":[{\"manifestUrl\":\"http://127.0.0.1/m\",\"cidProps\":{\"a\":1}}]}"));
    // Sending mvcc 0 again is refused as outdated.
    assertTrue(fServer.get(q("wspSrc", "UpdateCidEndPoints", "main", "refUri", "/s/i.xml", "options", "{\"mvcc\":0,\"endPoints\":[" + vEndPoint + "]}")).body()
        .contains("Outdated cidEndPoints mvcc"));
    // With the current mvcc 1, an entry holding only idx 0 leaves an empty list, and mvcc reads 0.
    assertTrue(ok(q("wspSrc", "UpdateCidEndPoints", "main", "refUri", "/s/i.xml", "options", "{\"mvcc\":1,\"endPoints\":[{\"idx\":0}]}")).contains("\"mvcc\":0,\"endPoints\":[]"));
  }

  @Test
  void airItems() throws Exception {
    // CreateAirItem is a POST whose body becomes the content of the item; the generated /~air/ uri
    // is then cut out of the JSON answer.
    String vBody = fServer.send("POST", q("wspSrc", "CreateAirItem", "main", "options", "{\"name\":\"n.xml\"}"), "<air/>").body();
    String vUri = vBody.replaceFirst("(?s).*\"uri\":\"(/~air/[a-z0-9]+\\.xml)\".*", "$1");
    assertEquals("<air/>", ok(q("wspSrc", "GetSrc", "main", "refUri", vUri)));

    put("/s/i.xml", "i");
    vBody = ok(q("wspSrc", "MoveToAir", "main", "refUris", "[\"/s/i.xml\"]"));
    // The item leaves its folder and gets a uri under /~air/.
    assertTrue(vBody.matches("(?s).*\"uri\":\"/~air/[a-z0-9]+\\.xml\".*") && !Files.exists(src("/s/i.xml")), vBody);
    // A folder cannot be moved to air.
    assertTrue(fServer.get(q("wspSrc", "MoveToAir", "main", "refUris", "[\"/s\"]")).body().contains("Only items can be moved to air"));
  }

}
