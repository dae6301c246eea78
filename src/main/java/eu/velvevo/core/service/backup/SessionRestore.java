/*
 * Runs one restore across all nodes: lock, restore, an optional catch-up when fWithCatchup is set,
 * then unlock, which runs once the lock step has begun. initRestoreSession must be called before
 * run, because it sets the restore id, path and catch-up flag and wraps the shared maps. Each step
 * waits for all nodes, and any failure stops the sequence and is recorded in fFinalError. On
 * success an info JSON file is written into the restore path. Other threads read progress and
 * outcome through the volatile step, end time and error fields.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.core.service.backup.IBackupNode.ERestoreStep;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class SessionRestore extends SessionAbstract implements Runnable, IRestoreInfo {
	
	public static final String PROP_restoreWithCatchUp = "restoreWithCatchUp";
	public static final String PROP_restoreId = "restoreId";
	
	protected String fRestoreId;
	protected Path fRestorePath;
	protected boolean fWithCatchup;
	protected volatile ERestoreStep fCurrentStep;

	
	public SessionRestore(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath) {
		super(pSvc, pSvcCurrentBackup, pNodes, pBackupId, pBackupPath);
	}

	@Override
	public String getRestoreId() {
		return fRestoreId;
	}

	@Override
	public Path getRestorePath() {
		return fRestorePath;
	}

	
	public void initRestoreSession(Map<String, String> pProps, Map<String, Object> pParams, String pRestoreId, Path pRestorePath, boolean pWithCatchup) {
		fRestoreId = pRestoreId;
		fRestorePath = pRestorePath;
		fWithCatchup = pWithCatchup;
		// These are put before init copies pProps, so caller-supplied restoreWithCatchUp or
		// restoreId entries replace them.
		fProps.put(PROP_restoreWithCatchUp, Boolean.toString(fWithCatchup));
		fProps.put(PROP_restoreId, pRestoreId);
		init(pProps, pParams);
	}
	
	
	@Override
	public void run() {
		long vEnded = 0;
		try {
			// The service no longer points at this session, so no node is called and the session
			// ends as failed.
			if (fSvcCurrentSession.get() != this) {
				fFinalError = new LogMsg("Session cancelled before restore started");
				return;
			}
			// phase 0 : set read-only services in locked mode
			// phase 1 : call restore on every nodes
			// phase 2 : catchup and disable read-only services
			try {
				// Restarts the clock here, so the reported start excludes the time between
				// construction and run.
				fStarted = System.currentTimeMillis();
				prepareForNewStep(ERestoreStep.lock);
				callNodes(ERestoreStep.lock);
				waitNodes();
				checkErrors(true);
	
				prepareForNewStep(ERestoreStep.restore);
				callNodes(ERestoreStep.restore);
				waitNodes();
				checkErrors(true);

				if (fWithCatchup) {
					prepareForNewStep(ERestoreStep.catchUp);
					callNodes(ERestoreStep.catchUp);
					waitNodes();
					checkErrors(true);
				}

				// Taken before the unlock step in finally, so the recorded end time excludes
				// unlocking.
				vEnded = System.currentTimeMillis();
				Path vInfoPath = fRestorePath.resolve(SvcBackup.sRestoreInfoFileName);
				try (Writer vOut = Files.newBufferedWriter(vInfoPath, StandardCharsets.UTF_8)) {
					writeJson(new JsonSerializer(vOut), vEnded);
				}
			} catch (Throwable e) {
				if (fFinalError == null) {
					fFinalError = LogMgr.getMessage(e);
				}
				throw e;
			} finally {
				// Runs on success and on failure, so nodes locked in the first step are released;
				// unlock failures are only published. An exception thrown here, such as from an
				// interrupted waitNodes, replaces any earlier one and reaches the outer catch.
				prepareForNewStep(ERestoreStep.unlock);
				callNodes(ERestoreStep.unlock);
				waitNodes();
				checkErrors(false);
			}
		} catch (Throwable e) {
			vEnded = System.currentTimeMillis();
			LogMgr.removeException(e);
		} finally {
			// A finished session reports no current step.
			fCurrentStep = null;
			fEnded = vEnded;
			fEnded = System.currentTimeMillis();
			fSvcCurrentSession.compareAndSet(this, null);
		}
	}


	protected void callNodes(ERestoreStep pStep) {
		for (IBackupNode vNode : fNodes) {
			try {
				vNode.execRestoreStep(pStep, this, this);
			} catch (Exception e) {
				stepFailed(vNode, LogMgr.getMessage(e));
			}
		}
	}

	protected void prepareForNewStep(ERestoreStep pStep) {
		int vSize = fErrors.length;
		if (fCountErrors > 0) {
			for (int i = 0; i < vSize; i++) {
				fErrors[i] = null;
			}
			fCountErrors = 0;
		}
		fCountDown = new CountDownLatch(vSize);
		fCurrentStep = pStep;
	}

	@Override
	public ERestoreStep getCurrentStep() {
		return fCurrentStep;
	}

	@Override
	public ERestoreStatus getRestoreStatus() {
		long vEnded = fEnded; // all fields are volatile. Use one volatile for catching vEnded value and avoid mixing final value with setting, if ever...
		// pending covers both a session not yet started and one still running.
		if(vEnded == -1) { return ERestoreStatus.pending; }
		if(fFinalError != null) { return ERestoreStatus.failed; }
		return ERestoreStatus.done;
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
			pJson.key("backupId").valString(fBackupId);
			pJson.key(PROP_restoreId).valString(fRestoreId);
			long vStarted = fStarted;
			pJson.key("started").valNumber(vStarted);
			synchronized (sDateFormatter) { pJson.key("startedDt").valString(sDateFormatter.format(new Date(vStarted)));}
			ILogMsg vError = fFinalError;
			long vEnded = pEnded;
			// run passes the real end time while fEnded is still -1, so the info file reports done
			// when no error has been recorded.
			if(vEnded != -1) {
				pJson.key("ended").valNumber(vEnded);
				synchronized (sDateFormatter) { pJson.key("endedDt").valString(sDateFormatter.format(new Date(vEnded)));}
				if(vError != null) {
					pJson.key("status").valString(ERestoreStatus.failed);
					pJson.key("details").valString(getErrorDetails());
				} else {
					pJson.key("status").valString(ERestoreStatus.done);
				}
			} else {
				pJson.key("step").valString(fCurrentStep);
				pJson.key("status").valString(ERestoreStatus.pending);
			}
		pJson.endObject();
	}


}
