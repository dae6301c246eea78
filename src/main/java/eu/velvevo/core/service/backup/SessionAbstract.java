/*
 * Shared machinery for a backup or restore session that drives the nodes through one step at a
 * time. For each step a subclass makes a latch with one count per node and calls the nodes. Each
 * node reports back through stepDone or stepFailed, and waitNodes blocks until all of them have.
 * checkErrors then turns the failures gathered in fErrors into one summary message. The session is
 * handed to each node both as its context and as its callback.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.backup.IBackupNode.IBackupCallback;
import eu.velvevo.core.service.backup.IBackupNode.IBackupContext;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public abstract class SessionAbstract implements Runnable, IBackupContext, IBackupCallback {

	/**
	 * Shared by all sessions; SimpleDateFormat keeps mutable state, so subclasses format only
	 * inside a block synchronized on this instance.
	 */
	protected static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	
	protected SvcBackup fSvc;
	protected AtomicReference<SessionAbstract> fSvcCurrentSession;

	protected IBackupNode[] fNodes;

	protected String fBackupId;
	protected Path fBackupPath;

	protected Map<String, String> fProps = new HashMap<>();
	protected Map<String, Object> fParams = new HashMap<>();

	protected ILogMsg[] fErrors;
	protected int fCountErrors;
	protected CountDownLatch fCountDown;

	/**
	 * -1 means unset; fEnded stays -1 while the session runs, which subclasses report as still in
	 * progress.
	 */
	protected volatile long fStarted = -1;
	protected volatile long fEnded = -1;
	protected volatile ILogMsg fFinalError;

	public SessionAbstract(SvcBackup pSvc, AtomicReference<SessionAbstract> pSvcCurrentBackup, IBackupNode[] pNodes, String pBackupId, Path pBackupPath) {
		fSvc = pSvc;
		fSvcCurrentSession = pSvcCurrentBackup;
		fNodes = pNodes;
		fErrors = new ILogMsg[fNodes.length];
		fBackupId = pBackupId;
		fBackupPath = pBackupPath;
		fStarted = System.currentTimeMillis();
	}

	@Override
	public int getTimeoutForLockInMs() {
		return fSvc.getTimeoutForLockInMs();
	}

	@Override
	public String getBackupId() {
		return fBackupId;
	}

	@Override
	public Path getBackupPath() {
		return fBackupPath;
	}

	@Override
	public Executor getExecutor() {
		return LangUtils.getThreadProvider();
	}

	@Override
	public Map<String, String> getProps() {
		return fProps;
	}

	@Override
	public Map<String, Object> getParams() {
		return fParams;
	}

	@Override
	public String getRestoreId() {
		return null;
	}

	@Override
	public Path getRestorePath() {
		return null;
	}

	@Override
	public void stepDone(Object pBackupNode) {
		fCountDown.countDown();
	}

	@Override
	public void stepFailed(Object pBackupNode, ILogMsg pMsg) {
		// getIndex matches by identity, so a node must pass itself; an unknown object throws here,
		// and the latch is then not counted down.
		fErrors[getIndex(pBackupNode)] = pMsg;
		fCountErrors++;
		fCountDown.countDown();
	}

	protected int getIndex(Object pNode) {
		for (int i = 0; i < fNodes.length; i++) {
			if (fNodes[i] == pNode) {
				return i;
			}
		}
		throw new ScException("Backup node unknown : " + pNode);
	}

	protected void waitNodes() {
		try {
			fCountDown.await();
		} catch (InterruptedException e) {
			Thread.interrupted();
			throw new ScException(this.getClass().getSimpleName() + " interrupted.");
		}
	}

	/**
	 * Reads the errors of the step just waited on, before prepareForNewStep clears them. When
	 * throwing, the summary also becomes fFinalError, and the subclasses' catch blocks keep it.
	 */
	protected void checkErrors(boolean pThrowException) {
		if (fCountErrors > 0) {
			LogMsg vMsg = new LogMsg(this.getClass().getSimpleName() + " failed. %s nodes failed : ", fCountErrors);
			for (int i = 0; i < fErrors.length; i++) {
				if (fErrors[i] != null) {
					vMsg.getFirstAncestorMsg().setParentMsg(fErrors[i]);
				}
			}
			if (pThrowException) {
				fFinalError = vMsg;
				throw LogMgr.newException(vMsg);
			}
			LogMgr.publishMessage(vMsg);
		}

	}
	
	protected void init(Map<String, String> pProps, Map<String, Object> pParams) {
		if (pProps != null) {
			fProps.putAll(pProps);
		}
		if (pParams != null) {
			fParams.putAll(pParams);
		}
		// Put after the caller's maps are copied, so a caller-supplied backupId is always replaced
		// by this session's id.
		fProps.put(PROP_backupId, fBackupId);
		// Nodes use these maps from executor threads, so they are wrapped once all entries are in.
		fProps = Collections.synchronizedMap(fProps);
		fParams = Collections.synchronizedMap(fParams);
	}
}
