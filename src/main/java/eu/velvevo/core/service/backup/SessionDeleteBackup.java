/*
 * Deletes one stored backup on the thread that calls run. If the current session is building a
 * backup with the same id, it asks that session to stop and polls every 20 ms until the session
 * reports an end time. It then renames the info file so the backup is no longer listed. Next it
 * has every node run the deleteBackup step, with a latch sized to the node count, waits for them,
 * checks errors and removes the folder. Any failure becomes the final error, and the end time is
 * set in every case; writeJson reads it to report pending, done or failed.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Supprime une sauvegarde : arrête la sauvegarde de cet id si elle est en cours, retire son
 * backupInfo.json (renommé en backupInfo~deleting.json, ce qui la sort de la liste), demande à
 * chaque node de supprimer ses données, puis supprime le dossier.
 */
public class SessionDeleteBackup extends SessionAbstract implements IDeleteBackupInfo {

  /**
   * The session that was running when this deletion was created; run compares its backup id to
   * decide whether to stop it and whether a missing folder counts as an error.
   */
  protected SessionAbstract fCurrentSession;

  public SessionDeleteBackup(SvcBackup pSvc, IBackupNode[] pNodes, String pBackupId, Path pBackupPath, Map<String, String> pProps, Map<String, Object> pParams,
      SessionAbstract pCurrentSession) {
    super(pSvc, null, pNodes, pBackupId, pBackupPath);
    fCurrentSession = pCurrentSession;
    init(pProps, pParams);
  }

  @Override
  public void run() {
    try {
      if(fCurrentSession instanceof SessionBackup && fBackupId.equals(fCurrentSession.getBackupId())) {
        SessionBackup vBuilding = (SessionBackup) fCurrentSession;
        vBuilding.askForStop();
        // -1 is the not-yet-ended marker, the same one writeJson tests, so this loop exits only
        // once the stopped session's own run has finished.
        while(vBuilding.getEnded() == -1)
          Thread.sleep(20);
      }
      // A missing folder is reported as not found only when the current session is absent or has
      // another id; with the same id the run simply ends without error.
      if(!Files.isDirectory(fBackupPath)) {
        if(fCurrentSession == null || !fBackupId.equals(fCurrentSession.getBackupId()))
          throw LogMgr.newException("Backup '%s' not found.", fBackupId);
        return;
      }
      Path vInfoPath = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);
      if(Files.exists(vInfoPath))
        Files.move(vInfoPath, fBackupPath.resolve(SvcBackup.sDeletingBackupInfoFileName));
      // The latch is created before any node is called, since each node receives this session as
      // callback; a node that throws is recorded by stepFailed and the loop goes on to the next
      // node.
      fCountDown = new CountDownLatch(fNodes.length);
      for(IBackupNode vNode : fNodes) {
        try {
          vNode.execBackupStep(EBackupStep.deleteBackup, this, this);
        } catch(Exception e) {
          stepFailed(vNode, LogMgr.getMessage(e));
        }
      }
      waitNodes();
      // If checkErrors throws, the catch below records the error and deletePath is never reached,
      // so the folder stays on disk.
      checkErrors(true);
      PathUtils.deletePath(fBackupPath);
    } catch(Throwable e) {
      // An error already recorded takes precedence over the exception that ended the run.
      if(fFinalError == null)
        fFinalError = LogMgr.getMessage(e);
      LogMgr.removeException(e);
    } finally {
      // Set in finally so getEnded leaves -1 even on failure, which lets pollers and status
      // reports see the session as finished.
      fEnded = System.currentTimeMillis();
    }
  }

  @Override
  public long getEnded() {
    return fEnded;
  }

  @Override
  public String getErrorDetails() {
    return fFinalError != null ? fFinalError.readAsTextFormat(true) : null;
  }

  @Override
  public void writeJson(IJsonSerializer pJson) {
    pJson.startObject();
    pJson.key("id").valString(fBackupId);
    pJson.key("started").valNumber(fStarted);
    long vEnded = fEnded;
    // fEnded is read once so the ended value and the chosen status stay consistent if run finishes
    // during serialisation.
    if(vEnded != -1) {
      pJson.key("ended").valNumber(vEnded);
      pJson.key("status").valString(fFinalError != null ? "failed" : "done");
      if(fFinalError != null)
        pJson.key("details").valString(getErrorDetails());
    } else {
      pJson.key("status").valString("pending");
    }
    pJson.endObject();
  }

}
