/*
 * Tests the blob manager of the shipped universe's odb driver on a temporary data root: storage by
 * content with reference counts, transactions, persistence over restarts, record saves and
 * deletes, and the metas export, import and rebuild tools. start loads and starts the universe,
 * opens a thread session and returns the thread-local database's blob manager, keeping the
 * driver-level BlobStMgr in fStMgr for index and file checks. stop undoes both in reverse order,
 * and clean stops a universe still running after each test. refs reads the stored index by SHA-256
 * digest and path, and countFiles counts the files under odb/main/blobs_1.
 */
package eu.velvevo.orient.manager.blob.impl;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.blob.IBlobBuilder;
import eu.velvevo.orient.manager.blob.IBlobDbMgr;
import eu.velvevo.orient.manager.blob.provider.BlobMetasExporter;
import eu.velvevo.orient.manager.blob.provider.BlobMetasImporter;
import eu.velvevo.orient.manager.blob.provider.BlobMetasRebuilder;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The blob manager of the shipped universe's database driver.
 */
public class BlobStMgrTest {

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  IDbDriver fDriver;

  BlobStMgr fStMgr;

  IBlobDbMgr start() throws Exception {
    // dataRoot is set before loading, since the database files checked below sit under it at
    // odb/main.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get("src/main/webapp/WEB-INF/universe.xml").toAbsolutePath().normalize()), null);
    fUniverse.startUniverse();
    fUniverse.startThreadSession();
    fDriver = ((ISvcDbDriver) fUniverse.getService("odb")).getDbDriver();
    // fStMgr is the driver's manager, which holds the index and the files. The returned manager
    // comes from the thread-local database, whose begin, rollback and commit decide when its
    // counts apply.
    fStMgr = (BlobStMgr) fDriver.getManager("blobManager");
    return (IBlobDbMgr) fDriver.getThreadLocalDatabase().getManager("blobManager");
  }

  void stop() {
    // The thread session ends before the universe stops. fUniverse is nulled so that clean does
    // not stop it again.
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();
    fUniverse = null;
  }

  @AfterEach
  void clean() {
    // A test may already have stopped the universe or failed before starting it.
    if(fUniverse != null)
      stop();
    SystemProps.setLocalProperty("dataRoot", null);
  }

  static IBlobBuilder build(IBlobDbMgr pMgr, String pContent) throws Exception {
    IBlobBuilder vBuilder = pMgr.newBlob();
    // The stream is closed before the builder is returned, so callers read the path and digest of
    // the complete content.
    try (OutputStream vOut = vBuilder.getOutputStream()) {
      vOut.write(pContent.getBytes(StandardCharsets.UTF_8));
    }
    return vBuilder;
  }

  static String store(IBlobDbMgr pMgr, String pContent) throws Exception {
    IBlobBuilder vBuilder = build(pMgr, pContent);
    // One reference is recorded for the builder's path and digest, and store returns that path.
    pMgr.incrementRef(vBuilder.getBlobPath(), vBuilder.getBlobDigest());
    return vBuilder.getBlobPath();
  }

  static byte[] digest(String pContent) throws Exception {
    // The SHA-256 of the UTF-8 bytes is the key of the blob index.
    return MessageDigest.getInstance("SHA-256").digest(pContent.getBytes(StandardCharsets.UTF_8));
  }

  /** References of the path in the stored index, 0 if absent. */
  int refs(String pContent, String pPath) throws Exception {
    // A digest maps to a value that can hold several paths, and searchPath picks the one asked
    // for. A miss at either lookup gives 0.
    BlobIndexValue vValue = fStMgr.getValueTree().getPojo().get(new BlobIndexKey(digest(pContent)));
    vValue = vValue != null ? vValue.searchPath(pPath) : null;
    return vValue != null ? vValue.getRefCounter() : 0;
  }

  long countFiles() throws Exception {
    // Only regular files are counted, leaving out the directories of the blob tree. The try closes
    // the walk stream.
    try (Stream<Path> vFiles = Files.walk(fDataRoot.resolve("odb/main/blobs_1"))) {
      return vFiles.filter(Files::isRegularFile).count();
    }
  }

  @Test
  void storesOnceReadsBackAndTrashesTheLastReference() throws Exception {
    IBlobDbMgr vMgr = start();
    String vPath = store(vMgr, "hello blob");
    // The same content stored twice yields the same path and a single file holding two references.
    assertEquals(vPath, store(vMgr, "hello blob"));
    assertEquals(1, countFiles());
    assertEquals(2, refs("hello blob", vPath));
    // "hello blob" is 10 bytes in UTF-8.
    assertEquals(10, vMgr.getLength(vPath));
    try (InputStream vIn = vMgr.getInputStream(vPath)) {
      assertEquals("hello blob", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }

    // A decrement of a path the index does not hold changes nothing.
    vMgr.decrementRef("1/0/zz", digest("hello blob"));
    assertEquals(0, refs("hello blob", "1/0/zz"));

    vMgr.decrementRef(vPath, digest("hello blob"));
    vMgr.decrementRef(vPath, digest("hello blob"));
    assertEquals(0, refs("hello blob", vPath));
    // Once the last reference is gone the file is still there until run removes it.
    Path vFile = fStMgr.getFile(vPath).toPath();
    assertTrue(Files.exists(vFile));
    // run is called at most four times and stops as soon as the file is gone.
    for(int i = 0; i < 4 && Files.exists(vFile); i++)
      fStMgr.run();
    assertFalse(Files.exists(vFile));
  }

  @Test
  void countsInTransactionOnCommitOnly() throws Exception {
    IBlobDbMgr vMgr = start();
    IDatabase vDb = fDriver.getThreadLocalDatabase();
    String vPath = store(vMgr, "tx blob");

    // Inside the transaction the counts wait for commit. The second store returns the existing
    // path yet the count stays 1, and rollback drops both pending increments.
    vDb.begin();
    assertEquals(vPath, store(vMgr, "tx blob"));
    String vNewPath = store(vMgr, "rolled back");
    assertEquals(1, refs("tx blob", vPath));
    vDb.rollback();
    assertEquals(1, refs("tx blob", vPath));
    assertEquals(0, refs("rolled back", vNewPath));

    // Net effect at commit: the tx blob goes from 1 by +1 and -2 to 0, and "committed" goes to 1.
    vDb.begin();
    store(vMgr, "tx blob");
    vMgr.decrementRef(vPath, digest("tx blob"));
    vMgr.decrementRef(vPath, digest("tx blob"));
    String vCommitted = store(vMgr, "committed");
    vDb.commit();
    assertEquals(0, refs("tx blob", vPath));
    assertEquals(1, refs("committed", vCommitted));
  }

  @Test
  void keepsIndexAndNamesOverARestart() throws Exception {
    IBlobDbMgr vMgr = start();
    String vPath = store(vMgr, "first");
    stop();

    vMgr = start();
    assertEquals(1, refs("first", vPath));
    String vPath2 = store(vMgr, "second");
    // A new blob after the restart does not take the first one's name.
    assertNotEquals(vPath, vPath2);
    try (InputStream vIn = vMgr.getInputStream(vPath)) {
      assertEquals("first", new String(vIn.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Saves and deletes outside a transaction count their blobs at their own commit, stored over a restart. */
  @Test
  void keepsTheCountsOfRecordsSavedAndDeletedOutsideATransaction() throws Exception {
    start();
    IDatabase vDb = fDriver.getThreadLocalDatabase();
    // A ValueBlob record in cluster default is written through the blob's stream and saved outside
    // any transaction, which counts its blob.
    IRecordStruct<ValueBlob> vRecord = vDb.newRecord("default");
    ValueBlob vBlob = new ValueBlob(vRecord);
    vRecord.setValue(vBlob);
    try (OutputStream vOut = vBlob.asOutputStream(false, false)) {
      vOut.write("saved".getBytes(StandardCharsets.UTF_8));
    }
    vDb.save(vRecord);
    // After save the ValueBlob's pojo is the blob path looked up in the index.
    String vPath = vBlob.getPojo();
    stop();

    start();
    assertEquals(1, refs("saved", vPath));
    vDb = fDriver.getThreadLocalDatabase();
    // The record is loaded again by its identity in the new session and deleted, and after one
    // more restart its blob count is 0.
    IRecordStruct<ValueBlob> vLoaded = vDb.load(vRecord.getIdentity());
    vDb.delete(vLoaded);
    stop();

    start();
    assertEquals(0, refs("saved", vPath));
  }

  @Test
  void metasToolsExportImportAndRebuildTheStoreMetas() throws Exception {
    IBlobDbMgr vMgr = start();
    String vA = store(vMgr, "a");
    store(vMgr, "b");
    store(vMgr, "c");
    // "a" drops to 0 and the runs remove it, so the export below counts 2 blobs.
    vMgr.decrementRef(vA, digest("a"));
    for(int i = 0; i < 4; i++)
      fStMgr.run();
    stop();

    Path vDbDir = fDataRoot.resolve("odb/main"), vXml = fDataRoot.resolve("metas.xml");
    // The exporter reads 1.blobsmetas of the stopped database into XML.
    BlobMetasExporter.main(new String[] {vDbDir.resolve("1.blobsmetas").toString(), vXml.toString()});
    assertEquals("<blobProvider><pool countBlobs=\"2\" lastName=\"3\"/></blobProvider>", Files.readString(vXml));
    BlobMetasImporter.main(new String[] {vXml.toString(), fDataRoot.resolve("imported.blobsmetas").toString()});
    // Importing that XML yields a file byte for byte equal to the original metas.
    assertArrayEquals(Files.readAllBytes(vDbDir.resolve("1.blobsmetas")), Files.readAllBytes(fDataRoot.resolve("imported.blobsmetas")));
    // The rebuilder works from the files in blobs_1 alone, and exporting its result must give the
    // same XML as the stored metas.
    BlobMetasRebuilder.main(new String[] {vDbDir.resolve("blobs_1").toString(), fDataRoot.resolve("rebuilt.blobsmetas").toString()});
    BlobMetasExporter.main(new String[] {fDataRoot.resolve("rebuilt.blobsmetas").toString(), fDataRoot.resolve("rebuilt.xml").toString()});
    assertEquals(Files.readString(vXml), Files.readString(fDataRoot.resolve("rebuilt.xml")));
  }

}
