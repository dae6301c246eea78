/*
 * Runs one backup across all nodes in two guarded phases. Phase one takes a write lock on every
 * node and cancels the locks if any node fails. Phase two freezes data, releases the locks, copies
 * the data and writes an info JSON file into the backup path. On any failure in phase two it
 * cancels locks, asks the nodes to delete their backup and removes the backup directory. The
 * volatile step, stop, end and error fields let other threads read progress through the
 * IBackupInfo getters, and request a stop through askForStop, while run is in progress.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.service.backup.IBackupNode.EBackupStep;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SessionBackup extends SessionAbstract implements Runnable, IBackupInfo {

	protected volatile EBackupStep fCurrentStep;
	protected volatile boolean fStopAsked;


	public SessionBackup(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath, Map<String, String> pProps,
					Map<String, Object> pParams) {
		super(pSvc, pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
		init(pProps, pParams);
	}

	@Override
	public void run() {
		long vEnded = 0;
		try {
			// The service has already replaced or cleared this session, so no node is called:
			// fEnded becomes 0, getBackupStatus reports deleted and getError reports cancelled.
			if (fSvcCurrentSession.get() != this) {
				fFinalError = new LogMsg("Session cancelled");
				fStopAsked = true;
				return;
			}
			// phase 1 : get write lock on all nodes. If some one fails, cancel locks on all nodes
			try {
				prepareForNewStep(EBackupStep.lockWrite);
				callNodes(EBackupStep.lockWrite);
				waitNodes();
				checkErrors(true);
			} catch (Throwable e) {
				if (fFinalError == null) {
					fFinalError = LogMgr.getMessage(e);
				}
				prepareForNewStep(EBackupStep.cancelLock);
				callNodes(EBackupStep.cancelLock);
				waitNodes();
				checkErrors(false);
				throw e;
			}
			// phase 2 : freeze backup in each node, unlock write on each node, backup data
			try {
				prepareForNewStep(EBackupStep.freezeDatas);
				callNodes(EBackupStep.freezeDatas);
				waitNodes();
				checkErrors(true);
	
				prepareForNewStep(EBackupStep.unlockWrite);
				callNodes(EBackupStep.unlockWrite);
				waitNodes();
				// Unlock failures are only published and do not stop the backup.
				checkErrors(false);
	
				prepareForNewStep(EBackupStep.backupDatas);
				callNodes(EBackupStep.backupDatas);
				waitNodes();
				checkErrors(true);
	
				vEnded = System.currentTimeMillis();
				Path vInfoPath = fBackupPath.resolve(SvcBackup.sBackupInfoFileName);
				try (Writer vOut = Files.newBufferedWriter(vInfoPath, StandardCharsets.UTF_8)) {
					// fEnded is still -1 until the finally block, so the completion time is passed
					// in; with no error yet, the file records status available.
					writeJson(new JsonSerializer(vOut), vEnded);
				}
			} catch (Throwable e) {
				if (fFinalError == null) {
					fFinalError = LogMgr.getMessage(e);
				}
				// The locks still held (failure before unlockWrite) are released as in phase 1.
				prepareForNewStep(EBackupStep.cancelLock);
				callNodes(EBackupStep.cancelLock);
				waitNodes();
				checkErrors(false);
				prepareForNewStep(EBackupStep.deleteBackup);
				callNodes(EBackupStep.deleteBackup);
				waitNodes();
				checkErrors(false);
				throw e;
			}
		} catch (Throwable e) {
			vEnded = System.currentTimeMillis();
			LogMgr.removeException(e);
			try {
				// Any failure, including a stop request, removes the whole backup directory; a
				// delete error is reported only if the path still exists.
				PathUtils.deletePath(fBackupPath);
			} catch (Exception ee) {
				if(Files.exists(fBackupPath)) { // silently ignore if a :delete has deleted...
					LogMgr.publishException(ee, "Can't delete failed backup files : " + fBackupPath + ". Manually cleanup needed.");
				}
			}
		} finally {
			fEnded = vEnded;
			// Clears the service's current session only if it is still this one, so a session
			// started meanwhile is kept.
			fSvcCurrentSession.compareAndSet(this, null);
		}
	}

	protected void callNodes(EBackupStep pStep) {
		for (IBackupNode vNode : fNodes) {
			if ((pStep == EBackupStep.freezeDatas) || (pStep == EBackupStep.backupDatas)) {
				// A stop request is checked only before freeze or backup calls and can end the
				// loop midway; the phase-two catch then cancels locks and deletes the backup.
				if (fStopAsked) { throw new ScException("Backup explicitly stopped : " + fBackupId); }
			}
			try {
				vNode.execBackupStep(pStep, this, this);
			} catch (Exception e) {
				// A node that throws synchronously counts as failed, so its latch count is still
				// released.
				stepFailed(vNode, LogMgr.getMessage(e));
			}
		}
	}

	protected void prepareForNewStep(EBackupStep pStep) {
		int vSize = fErrors.length;
		if (fCountErrors > 0) {
			for (int i = 0; i < vSize; i++) {
				fErrors[i] = null;
			}
			fCountErrors = 0;
		}
		// One count per node: each node must report exactly once through stepDone or stepFailed,
		// or waitNodes keeps waiting.
		fCountDown = new CountDownLatch(vSize);
		fCurrentStep = pStep;
	}

	@Override
	public EBackupStep getCurrentStep() {
		return fCurrentStep;
	}

	@Override
	public EBackupStatus getBackupStatus() {
		if (fEnded == -1) { return EBackupStatus.building;}
		if (fFinalError != null) { return EBackupStatus.deleted;}		
		return EBackupStatus.available;
	}

	@Override
	public long getStarted() {
		return fStarted;
	}

	@Override
	public long getEnded() {
		return fEnded;
	}

	@Override
	public EBackupError getError() {
		if(fFinalError != null) {
			if(fStopAsked) {
				return EBackupError.cancelled;
			} else {
				// A phase-one failure ends with cancelLock as the last step, so it reads as a lock
				// failure; phase-two failures end on deleteBackup and read as other.
				return (fCurrentStep == EBackupStep.cancelLock) ? EBackupError.lockWrite : EBackupError.other;
			}
		}
		return null;
	}

	@Override
	public String getErrorDetails() {
		if (fFinalError != null) {
			return fFinalError.readAsTextFormat(true);
		}
		return null;
	}
	
	@Override
	public void writeJson(IJsonSerializer pJson) {
		writeJson(pJson, fEnded);
	}

	public void writeJson(IJsonSerializer pJson, long pEnded) {
		pJson.startObject();
			pJson.key("id").valString(fBackupId);
			long vStarted = fStarted;
			pJson.key("started").valNumber(vStarted);
			synchronized (sDateFormatter) { pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));}
			ILogMsg vError = fFinalError;
			if(pEnded != -1) {
				pJson.key("ended").valNumber(pEnded);
				synchronized (sDateFormatter) { pJson.key("endedDt").valString(sDateFormatter.format(new Date(pEnded)));}
				if(vError != null) {
					pJson.key("status").valString(EBackupStatus.deleted);
					pJson.key("error").valString(getError());
					pJson.key("details").valString(getErrorDetails());
				} else {
					pJson.key("status").valString(EBackupStatus.available);
				}
			} else {
				// While the session runs, the current step is written instead of the end time.
				pJson.key("step").valString(fCurrentStep);
				pJson.key("status").valString(EBackupStatus.building);
			}
		pJson.endObject();
	}

	public void askForStop() {
		fStopAsked = true;
	}

}
