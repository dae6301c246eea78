package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.core.service.backupinplace.IBackupInPlaceNode.IBackupInPlaceContext;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Interface that an actor (db, directory, external server, ...) 
 * should implement if it wants to participate to the global backup oeration.
 */
public interface IBackupNode {

	/**
	 * Identifies this node in the backup operation; each node is called once per step by a
	 * session.
	 */
	public String getBackupNodeId();

	public static enum EBackupStep {
		/**
		 * Backup sessions run lockWrite, then freezeDatas, unlockWrite and backupDatas; cancelLock
		 * follows a failure (after unlockWrite, it changes nothing), and deleteBackup only follows a
		 * failure after the locks were taken.
		 */
		lockWrite, cancelLock, freezeDatas, unlockWrite, backupDatas, deleteBackup;
	}

	public static enum ERestoreStep {
		/**
		 * Restore sessions run lock, restore, then catchUp only when asked; unlock always runs
		 * last, even after a failure.
		 */
		lock, restore, catchUp, unlock;
	}

	/**
	 * Execute the action associated to the {@link EBackupStep} and notify context appropriately (success or failure)
	 * Must do non blocking or long process in a thread from executorService given in context
	 * 
	 * @param pStep - lockWrite, freezeDatas, unlockWrite, backupDatas, deleteBackup
	 * @param pContext
	 * @param pCallback
	 */
	public void execBackupStep(EBackupStep pStep, IBackupContext pContext, IBackupCallback pCallback);

	/**
	 * Execute the action associated to the {@link ERestoreStep} and notify callback appropriately (success or failure).
	 * Must do non blocking or long process in a thread from executorService given in context
	 * 
	 * @param pStep - lock, restore, catchUp, unlock
	 * @param pContext
	 * @param pCallback
	 */
	public void execRestoreStep(ERestoreStep pStep, IBackupContext pContext, IBackupCallback pCallback);

	public interface IBackupContext extends IBackupInPlaceContext {
		
		static final String PROP_backupId = "backupId";
		
		@Override
		public int getTimeoutForLockInMs();

		public String getBackupId();
		public Path getBackupPath();
		public String getRestoreId();
		public Path getRestorePath();

		@Override
		public Executor getExecutor();
		public Map<String, String> getProps();
		@Override
		public Map<String, Object> getParams();

	}

	public interface IBackupCallback {
		/**
		 * Each node must call exactly one of these per step; the session waits for as many calls
		 * as there are nodes, so a missing call blocks the session forever.
		 */
		public void stepDone(Object pNode);
		public void stepFailed(Object pNode, ILogMsg pError);
	}
}
