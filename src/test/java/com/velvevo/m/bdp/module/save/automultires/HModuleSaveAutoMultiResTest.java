/*
 * Starts a test server on a temporary data root, writes folio items with PutSrc requests and
 * checks the workspace source folder on disk. An item is refused until its meta.xml exists. An
 * empty meta.xml is refused, while an empty main content is accepted. An item renamed to the folio
 * suffix keeps its content once a meta.xml is added.
 */
package com.velvevo.m.bdp.module.save.automultires;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.core.execframe.httpservlet.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Items of type "folio" of the shipped workspace type, written over HTTP (wspSrc PutSrc): saved by
 * their module HModuleSaveAutoMultiRes as folders of resources; meta.xml is required and not empty.
 */
public class HModuleSaveAutoMultiResTest {

  @TempDir
  Path fDataRoot;

  @Test
  void saveItemWithItsResources() throws Exception {
    // try-with-resources closes the server even when an assertion fails.
    try(TestServer vServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG)) {
      Path vSrc = fDataRoot.resolve("wsps/main/src");
      HttpResponse<String> vResp = vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/r.folio"), "<main/>");
      assertEquals(500, vResp.statusCode());
      assertTrue(vResp.body().contains("Item '/r.folio' not saved : Error system.missingfile : The resource meta.xml is required."), vResp.body());
      // The refused save leaves no folder on disk.
      assertFalse(Files.exists(vSrc.resolve("r.folio")));

      assertEquals(200, vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/r.folio/meta.xml"), "<meta/>").statusCode());
      assertEquals(200, vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/r.folio"), "<main/>").statusCode());
      // Each item is a folder named after it, holding meta.xml and a main file that bears the
      // item's own name.
      assertEquals("<meta/>|<main/>", Files.readString(vSrc.resolve("r.folio/meta.xml")) + "|" + Files.readString(vSrc.resolve("r.folio/r.folio")));

      vResp = vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/r.folio/meta.xml"), "");
      assertTrue(vResp.body().contains("The resource meta.xml is empty."), vResp.body());
      // The refused empty write leaves the earlier meta.xml content in place.
      assertEquals("<meta/>", Files.readString(vSrc.resolve("r.folio/meta.xml")));
      assertEquals(200, vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/r.folio"), "").statusCode());
      // An empty main content is saved as a zero-byte file.
      assertEquals(0, Files.size(vSrc.resolve("r.folio/r.folio")));

      vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/f.xml"), "<f/>");
      // Rename moves /f.xml to /f.folio; adding meta.xml then succeeds, and the old content
      // becomes the folder's main file.
      vServer.get(q("wspSrc", "Rename", "main", "refUri", "/f.folio", "refUris", "[\"/f.xml\"]"));
      assertEquals(200, vServer.send("PUT", q("wspSrc", "PutSrc", "main", "refUri", "/f.folio/meta.xml"), "<m/>").statusCode());
      assertEquals("<f/>", Files.readString(vSrc.resolve("f.folio/f.folio")));
    }
  }

}
