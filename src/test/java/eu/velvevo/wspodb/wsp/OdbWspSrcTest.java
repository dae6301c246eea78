/*
 * Runs the shipped universe on a temporary data root and drives its database workspace "db"
 * through the wspSrc and history services over HTTP. One test writes, overwrites, trashes,
 * restores, copies, moves, renames and duplicates sources, runs the adminOdb integrity check and
 * rebuild, then restarts and reads the results back. The other sets roles, a lifecycle state and
 * cid end points, then restarts to check that they are kept.
 */
package eu.velvevo.wspodb.wsp;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.lifecycle.ILifeCycleAspect;
import com.velvevo.src.feature.roles.SrcFeatureRoles;

import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.user.ThreadUser;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.wsp.repos.IRepositoryHandler;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wspSrc and history services of the shipped universe over HTTP, on its workspace "db" stored
 * in the database.
 */
public class OdbWspSrcTest {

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

  /**
   * Fails on any status other than 200, with the body as the message, and otherwise returns the
   * body.
   */
  String ok(String pPathAndQuery) throws Exception {
    HttpResponse<String> vResp = fServer.get(pPathAndQuery);
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  void put(String pUri, String pContent) throws Exception {
    HttpResponse<String> vResp = fServer.send("PUT", q("wspSrc", "PutSrc", "db", "refUri", pUri), pContent);
    assertEquals(200, vResp.statusCode(), vResp.body());
  }

  String get(String pUri) throws Exception {
    return ok(q("wspSrc", "GetSrc", "db", "refUri", pUri));
  }

  @Test
  void sourcesTrashCopyMoveAfterRestart() throws Exception {
    put("/docs/a.xml", "<a/>");
    put("/docs/sub/b.xml", "<b/>");
    assertEquals("<a/>", get("/docs/a.xml"));
    // The folder listing gives its children as JSON; a.xml is reported with status 1.
    assertTrue(get("/docs").contains("\"children\":[{\"uri\":\"/docs/a.xml\",\"name\":\"a.xml\",\"status\":1"), get("/docs"));
    put("/docs/a.xml", "<a2/>");
    assertEquals("<a2/>", get("/docs/a.xml"));

    // Deleting the folder also hides its child: b.xml then answers 404.
    ok(q("wspSrc", "Delete", "db", "refUri", "/docs/sub"));
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "db", "refUri", "/docs/sub/b.xml")).statusCode());
    // The trashed folder is listed under its live parent /docs and restored by its uri in the
    // trash.
    assertTrue(ok(q("history", "ListTrashedNodes", "db", "refUriLive", "/docs")).contains("\"uri\":\"/docs/sub\""));
    ok(q("history", "RestoreFromTrash", "db", "refUriLive", "/docs", "refUriHist", "/docs/sub"));
    assertEquals("<b/>", get("/docs/sub/b.xml"));

    ok(q("wspSrc", "CopyTo", "db", "refUri", "/copy", "refUris", "[\"/docs/a.xml\",\"/docs/sub\"]"));
    ok(q("wspSrc", "MoveTo", "db", "refUri", "/moved", "refUris", "[\"/docs/sub\"]"));
    // The Rename response lists the old node with status -1.
    assertTrue(ok(q("wspSrc", "Rename", "db", "refUri", "/moved/sub/c.xml", "refUris", "[\"/moved/sub/b.xml\"]")).contains("\"srcNodes\":[{\"uri\":\"/moved/sub/b.xml\",\"name\":\"b.xml\",\"status\":-1}]"));
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "db", "refUri", "/docs/sub")).statusCode());
    // Moving /moved into its own child /moved/sub is refused with an "into itself" message.
    assertTrue(fServer.get(q("wspSrc", "MoveTo", "db", "refUri", "/moved/sub", "refUris", "[\"/moved\"]")).body().contains("into itself"));
    ok(q("wspSrc", "Duplicate", "db", "refUri", "/copy/d.xml", "refUris", "[\"/copy/a.xml\"]"));
    // Duplicating onto an existing target fails with targetExistsOnCopy.
    assertTrue(fServer.get(q("wspSrc", "Duplicate", "db", "refUri", "/copy/d.xml", "refUris", "[\"/moved/sub/c.xml\"]")).body().contains("targetExistsOnCopy"));

    // After all the changes, the integrity check reports nothing, both before and after Rebuild.
    assertEquals("{}|{}|{}", ok("/svc/adminOdb?cdaction=CheckRefIntegrity") + "|" + ok("/svc/adminOdb?cdaction=Rebuild") + "|" + ok("/svc/adminOdb?cdaction=CheckRefIntegrity"));

    fServer.close();
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    // The copies hold "<a2/>", the overwritten content, and the renamed c.xml holds b's content.
    assertEquals("<a2/>|<a2/>|<b/>|<b/>", get("/copy/a.xml") + "|" + get("/copy/d.xml") + "|" + get("/copy/sub/b.xml") + "|" + get("/moved/sub/c.xml"));
    assertFalse(get("/moved/sub").contains("b.xml"));
  }

  @Test
  void rolesLifeCycleAndEndPointsAfterRestart() throws Exception {
    put("/s/i.xml", "i");
    assertTrue(ok(q("wspSrc", "SetSpecifiedRoles", "db", "refUri", "/s", "options", "{\"admin\":{\"allowedRoles\":[\"author\",\"reader\"]}}")).contains("\"roles\":{\"admin\":{\"allowedRoles\":[\"author\",\"reader\"]"));
    ok(q("wspSrc", "SetSpecifiedRoles", "db", "refUri", "/s/i.xml", "options", "{\"admin\":{\"deniedRoles\":[\"reader\"]}}"));
    String vEndPoint = "{\"idx\":0,\"manifestUrl\":\"http://127.0.0.1/m\",\"cidProps\":{\"a\":1}}";
    // An update sent with mvcc 0 is accepted and returned with mvcc 1; the returned end point has
    // no idx.
    assertTrue(ok(q("wspSrc", "UpdateCidEndPoints", "db", "refUri", "/s/i.xml", "options", "{\"mvcc\":0,\"endPoints\":[" + vEndPoint + "]}"))
        .contains("\"cidEndPoints\":{\"mvcc\":1,\"endPoints\":[{\"manifestUrl\":\"http://127.0.0.1/m\",\"cidProps\":{\"a\":1}}]}"));
    // Sending mvcc 0 again is rejected as outdated.
    assertTrue(fServer.get(q("wspSrc", "UpdateCidEndPoints", "db", "refUri", "/s/i.xml", "options", "{\"mvcc\":0,\"endPoints\":[" + vEndPoint + "]}")).body().contains("Outdated cidEndPoints mvcc"));

    IUniverse vUniverse = fServer.getUniverse();
    vUniverse.startThreadSession();
    // Acts as user "admin", matching the "admin" key of the roles set above; the user is reset in
    // finally.
    ThreadUser.setUser(vUniverse.getUser("admin"));
    try {
      ISrcNode vNode = ((IRepositoryHandler) vUniverse.getService("repos")).getRepository().getWsp("db", true).findNodeByUri("/s/i.xml");
      // i.xml inherits author and reader from /s, and its own denial of reader leaves author as
      // its roles.
      assertEquals(Set.of("author", "reader"), vNode.getAspect(SrcFeatureRoles.USERROLES_ASPECT).getInheritedRoles());
      assertEquals(new RolesSet(Set.of("author")), SrcFeatureRoles.getRoles(vNode));
      vNode.getAspect(ILifeCycleAspect.TYPE).updateLc("validated", 42L, "admin");
    } finally {
      ThreadUser.setUser(null);
      vUniverse.endThreadSession();
    }

    fServer.close();
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    // With empty options, the response shows the stored roles: reader is still denied and
    // allowedRoles is null.
    assertTrue(ok(q("wspSrc", "SetSpecifiedRoles", "db", "refUri", "/s/i.xml", "options", "{}")).contains("\"roles\":{\"admin\":{\"allowedRoles\":null,\"deniedRoles\":[\"reader\"]}}"));
    // Asking for null fields returns the stored lifecycle state and author.
    assertTrue(ok(q("wspSrc", "UpdateFields", "db", "refUri", "/s/i.xml", "options", "{\"lcState\":null,\"lcBy\":null}")).contains("\"fields\":{\"lcState\":\"validated\",\"lcBy\":\"admin\"}"));
    // An entry with only idx 0, sent with mvcc 1, leaves the response with an empty end-point list
    // and mvcc 0.
    assertTrue(ok(q("wspSrc", "UpdateCidEndPoints", "db", "refUri", "/s/i.xml", "options", "{\"mvcc\":1,\"endPoints\":[{\"idx\":0}]}")).contains("\"mvcc\":0,\"endPoints\":[]"));
  }

}
