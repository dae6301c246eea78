/*
 * Drives the backup and backupInPlace services of a TestServer over HTTP. Backup, restore and
 * delete run asynchronously: waitState polls GetStates until the named session reports an end,
 * then checks its status. The tests cover the start and end cycle of backupInPlace, recovery after
 * a backup that fails once it holds its locks, and a full round of backup, list, restore and
 * delete. In that round a pending BlockingJob's file must appear in the backup. stop releases any
 * BlockingJob before closing, so its thread leaves its loop.
 */
package eu.velvevo.core.service.backup;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.core.executor.ExecutorTest;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.service.executor.ISvcExecutor;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup and backup-in-place services of the shipped universe over HTTP, with the executor
 * service as their node.
 */
public class BackupServicesTest {

  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @AfterEach
  void stop() throws Exception {
    // A BlockingJob ignores interrupts and loops until released, so it is freed before the server
    // stops.
    ExecutorTest.BlockingJob.sRelease = true;
    fServer.close();
  }

  String getOk(String pPathAndQuery) throws Exception {
    HttpResponse<String> vResp = fServer.get(pPathAndQuery);
    // The body is the assertion message, so a server error shows its text.
    assertEquals(200, vResp.statusCode(), vResp.body());
    return vResp.body();
  }

  @SuppressWarnings("unchecked")
  Map<String, Object> waitState(String pSession, String pFinalStatus) throws Exception {
    for(int i = 0; i < 500; i++) {
      // GetStates answers a JSON object keyed by session name, such as "backup", "restore" or
      // "deleteBackup"; each poll parses the whole map and takes one entry.
      Map<String, Object> vState = (Map<String, Object>) ((Map<String, Object>) new JsonParser().parseValue(getOk("/svc/backup?cdaction=GetStates"))).get(pSession);
      // A state without "ended" is still running; after 500 polls of 10 ms, about 5 s, the wait
      // fails.
      if(vState != null && vState.get("ended") != null) {
        assertEquals(pFinalStatus, vState.get("status"), vState.toString());
        return vState;
      }
      Thread.sleep(10);
    }
    throw new AssertionError(pSession + " not ended");
  }

  @Test
  void backupInPlaceLocksAndUnlocksItsNodes() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    // Before any backup in place there is no state, so the answer is an empty object.
    assertEquals("{}", getOk("/svc/backupInPlace"));
    getOk("/svc/backupInPlace?cdaction=StartBackup");
    // A second start before the end is refused with 500.
    HttpResponse<String> vResp = fServer.get("/svc/backupInPlace?cdaction=StartBackup");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("BackupInPlace already started"), vResp.body());
    // While a backup is in place, the last state holds only "started" as a number.
    assertTrue(getOk("/svc/backupInPlace?cdaction=GetBackupStates").matches("\\{\"last\":\\{\"started\":\\d+\\}\\}"));
    getOk("/svc/backupInPlace?cdaction=EndBackup");
    // EndBackup adds "finished" to the same state.
    assertTrue(getOk("/svc/backupInPlace").matches("\\{\"last\":\\{\"started\":\\d+,\"finished\":\\d+\\}\\}"));
    // A second end finds nothing pending.
    vResp = fServer.get("/svc/backupInPlace?cdaction=EndBackup");
    assertTrue(vResp.body().contains("No BackupInPlace pending"), vResp.body());
  }

  @Test
  void aBackupFailingAfterItsLocksReleasesThem() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    getOk("/svc/backup?cdaction=StartBackup&param=b0");
    waitState("backup", "available");
    // A restore of an unknown backup fails, leaving the executor without its pending folder: the next backup fails
    // at freezeDatas, after lockWrite.
    getOk("/svc/backup?cdaction=StartRestore&param=nope");
    waitState("restore", "failed");
    getOk("/svc/backup?cdaction=StartBackup&param=b1");
    // The failed b1 ends with status deleted and error "other".
    assertEquals("other", waitState("backup", "deleted").get("error"));
    // Restoring b0 brings the executor's folder back. The backupInPlace cycle after it succeeds
    // only if the failed b1 released its locks.
    getOk("/svc/backup?cdaction=StartRestore&param=b0");
    waitState("restore", "done");
    getOk("/svc/backupInPlace?cdaction=StartBackup");
    getOk("/svc/backupInPlace?cdaction=EndBackup");
  }

  @SuppressWarnings("unchecked")
  @Test
  void backupListRestoreAndDelete() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    // A fresh server, with no job stored yet, backs up too.
    getOk("/svc/backup?cdaction=StartBackup&param=b0");
    waitState("backup", "available");
    // A pending job is the executor node's data.
    ExecutorTest.BlockingJob.sRelease = false;
    IJobHandler vJob = ((ISvcExecutor) fServer.getUniverse().getService("executor")).getExecutor().executeJob(new ExecutorTest.BlockingJob(), null);
    // The job file exists as soon as executeJob returns, under executor/jobs/<id>, while the job
    // is still running.
    Path vJobFile = fDataRoot.resolve("executor/jobs/" + vJob.getJobId());
    assertTrue(Files.exists(vJobFile));

    getOk("/svc/backup?cdaction=StartBackup&param=b1");
    Map<String, Object> vBackup = waitState("backup", "available");
    assertEquals("b1", vBackup.get("id"));
    Path vBackupPath = fDataRoot.resolve("backups/b1");
    assertTrue(Files.exists(vBackupPath.resolve("backupInfo.json")));
    // Inside the backup, the executor's pending jobs are under executor/pendingJobs/jobs.
    assertTrue(Files.exists(vBackupPath.resolve("executor/pendingJobs/jobs/" + vJob.getJobId())));
    List<Object> vList = (List<Object>) new JsonParser().parseValue(getOk("/svc/backup?cdaction=ListBackups"));
    assertEquals(2, vList.size());
    // b1 is listed first and b0 second.
    assertEquals("b1", ((Map<String, Object>) vList.get(0)).get("id"));
    assertEquals("available", ((Map<String, Object>) vList.get(1)).get("status"));

    // The job file is deleted first, so its return shows that the restore wrote the executor data
    // back.
    Files.delete(vJobFile);
    getOk("/svc/backup?cdaction=StartRestore&param=b1");
    Map<String, Object> vRestore = waitState("restore", "done");
    assertTrue(Files.exists(vJobFile));
    // Each restore writes restoreInfo.json under restores/<restoreId>, holding that same id.
    Path vRestoreInfo = fDataRoot.resolve("restores/" + vRestore.get("restoreId") + "/restoreInfo.json");
    assertEquals(vRestore.get("restoreId"), ((Map<String, Object>) new JsonParser().parseValue(Files.readString(vRestoreInfo))).get("restoreId"));
    getOk("/svc/backup?cdaction=StartRestore&param=b1&withCatchUp=true");
    // A second restore of the same backup, with catch-up, gets a new restoreId.
    assertNotEquals(vRestore.get("restoreId"), waitState("restore", "done").get("restoreId"));

    getOk("/svc/backup?cdaction=DeleteBackup&param=b1");
    waitState("deleteBackup", "done");
    assertFalse(Files.exists(vBackupPath));
    assertFalse(getOk("/svc/backup").contains("b1"));
    // Deleting again fails, with the not-found message in the state's details.
    getOk("/svc/backup?cdaction=DeleteBackup&param=b1");
    assertTrue(((String) waitState("deleteBackup", "failed").get("details")).contains("Backup 'b1' not found."));

    // An encoded slash, a parent reference and a leading tilde are each refused with 403.
    for(String vId : new String[] { "a%2Fb", "..", "~b" }) {
      HttpResponse<String> vResp = fServer.get("/svc/backup?cdaction=StartBackup&param=" + vId);
      assertEquals(403, vResp.statusCode(), vId);
      assertTrue(vResp.body().contains("BackupId not allowed"), vResp.body());
    }
  }

}
