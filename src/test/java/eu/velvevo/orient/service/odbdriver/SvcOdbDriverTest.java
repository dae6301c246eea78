/*
 * Tests the odb driver service of the shipped universe on a temporary data root. One test saves a
 * record in a new cluster, restarts the universe and loads the record again from its RID string.
 * The other drives the service's in-place backup node. lockAndSynchDatas writes checksum files for
 * the database and for blobs_1 and locks blob deletion. The files are copied while locked, and
 * unlockDatas removes the checksums and the lock. DbFiles.checkDbCheckSum then accepts the
 * untouched copy and rejects the altered one.
 */
package eu.velvevo.orient.service.odbdriver;

import static org.junit.jupiter.api.Assertions.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.service.backup.IBackupNode;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.tools.dump.DbFiles;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database driver service of the shipped universe.
 */
public class SvcOdbDriverTest {

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  Universe start() throws Exception {
    // dataRoot is set before loading, and stop clears it after every test.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get("src/main/webapp/WEB-INF/universe.xml").toAbsolutePath().normalize()), null);
    fUniverse.startUniverse();
    return fUniverse;
  }

  @AfterEach
  void stop() {
    // fUniverse is null when a test never started the universe.
    if(fUniverse != null)
      fUniverse.stopUniverse();
    SystemProps.setLocalProperty("dataRoot", null);
  }

  @Test
  void createsTheDatabaseThenOpensItAgainWithItsRecords() throws Exception {
    start();
    fUniverse.startThreadSession();
    IDbDriver vDriver = ((ISvcDbDriver) fUniverse.getService("odb")).getDbDriver();
    IDatabase vDb = vDriver.getThreadLocalDatabase();
    vDb.addCluster("test", OStorage.CLUSTER_TYPE.PHYSICAL);
    IRecordStruct<IValue<?>> vRecord = vDb.newRecord("test");
    vRecord.setValue(new ValueString("stored"));
    vDb.save(vRecord);
    // The identity is copied before the session ends and the universe stops, and its string form
    // is used after the restart.
    ORID vRid = vRecord.getIdentity().copy();
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();

    start();
    fUniverse.startThreadSession();
    ISvcDbDriver vSvc = (ISvcDbDriver) fUniverse.getService("odb");
    // The RID's string form is looked up in the thread-local database of the new session.
    IRecordStruct<?> vLoaded = (IRecordStruct<?>) vSvc.getRecordByRef(vRid.toString(), vSvc.getDbDriver().getThreadLocalDatabase());
    assertEquals("stored", vLoaded.getValue().getPojo());
    assertTrue(fDataRoot.resolve("odb/main/database.ocf").toFile().isFile());
    fUniverse.endThreadSession();
  }


  @Test
  void backsUpInPlaceWithDbChecksums() throws Exception {
    start();
    SvcOdbDriver vSvc = (SvcOdbDriver) fUniverse.getService("odb");
    Path vDbDir = fDataRoot.resolve("odb/main");
    vSvc.getDbDriver().getStorage();
    List<String> vSteps = new ArrayList<>();
    // Records each step's outcome. A failure entry carries the error text, so a failed step shows
    // in the list assertion.
    IBackupNode.IBackupCallback vCallback = new IBackupNode.IBackupCallback() {
      @Override
      public void stepDone(Object pNode) {
        vSteps.add("done");
      }

      @Override
      public void stepFailed(Object pNode, ILogMsg pError) {
        vSteps.add("failed " + pError);
      }
    };
    IBackupInPlaceNode vNode = vSvc.getAdapted(IBackupInPlaceNode.class);
    vNode.execBackupInPlace(IBackupInPlaceNode.EBackupInPlaceStep.lockAndSynchDatas, null, vCallback);
    assertTrue(Files.isRegularFile(vDbDir.resolve(DbFiles.sPathCheckSumDb)));
    BlobStMgr vBlobs = (BlobStMgr) vSvc.getDbDriver().getManager("blobManager");
    assertTrue(vBlobs.isDeleteBlobsLocked());
    assertTrue(Files.isRegularFile(vDbDir.resolve("blobs_1").resolve(DbFiles.sPathCheckSumDb)));
    // Two copies are taken while the data is locked: one is kept intact and the other is altered
    // later.
    Path vCopy = Files.createDirectory(fDataRoot.resolve("copy")), vCopy2 = Files.createDirectory(fDataRoot.resolve("copy2"));
    try (DirectoryStream<Path> vFiles = Files.newDirectoryStream(vDbDir)) {
      for(Path vFile : vFiles) {
        // Files.copy on a directory entry such as blobs_1 creates only an empty directory, so just
        // the top-level files carry content into the copies.
        Files.copy(vFile, vCopy.resolve(vFile.getFileName()));
        Files.copy(vFile, vCopy2.resolve(vFile.getFileName()));
      }
    }
    // unlockDatas reports through the same callback and gives the second "done".
    vNode.execBackupInPlace(IBackupInPlaceNode.EBackupInPlaceStep.unlockDatas, null, vCallback);
    assertEquals(List.of("done", "done"), vSteps);
    assertFalse(Files.exists(vDbDir.resolve(DbFiles.sPathCheckSumDb)));
    assertFalse(vBlobs.isDeleteBlobsLocked());
    assertFalse(Files.exists(vDbDir.resolve("blobs_1").resolve(DbFiles.sPathCheckSumDb)));

    // The storage is released: writes go on.
    fUniverse.startThreadSession();
    IDatabase vDb = vSvc.getDbDriver().getThreadLocalDatabase();
    vDb.addCluster("test", OStorage.CLUSTER_TYPE.PHYSICAL);
    IRecordStruct<IValue<?>> vRecord = vDb.newRecord("test");
    vRecord.setValue(new ValueString("after backup"));
    vDb.save(vRecord);
    fUniverse.endThreadSession();

    StringBuilder vLog = new StringBuilder();
    // The log is passed as the assertion message, so a mismatch shows its details.
    assertEquals(Boolean.TRUE, DbFiles.checkDbCheckSum(vCopy, null, vLog), vLog.toString());
    // Appending one byte to default.0.oda in the second copy changes its checksum, so the check
    // returns FALSE and the log names that file.
    Files.write(vCopy2.resolve("default.0.oda"), new byte[] {1}, StandardOpenOption.APPEND);
    assertEquals(Boolean.FALSE, DbFiles.checkDbCheckSum(vCopy2, null, vLog));
    assertTrue(vLog.toString().startsWith("Checksum is different for file : default.0.oda"), vLog.toString());
  }

}
