/*
 * Runs administrative actions on an OrientDB database, chosen by the dialog's action code. The
 * actions are rebuild, integrity and storage checks, file backup, record deletion through the
 * database or directly in storage, and storage synch. Parameters come from fParamProps, which
 * setParamProps fills. Check reports and caught errors land in fMessageException, and callers read
 * them back through getMessageException. executeBrowse exports requested records or cluster pages
 * as XML. BackupDb locks blob deletion and only EndBackup unlocks it, so a backup leaves deletions
 * blocked until that action runs.
 */
package eu.velvevo.wspodb.service.adminodb;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.syntax.cdm.CdmSerializer;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.export.XmlExportHelper;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SvcAdminOdbDialog extends SvcDialogBase {
	// Resolved against the storage directory, so the backup folder is a sibling of the database
	// folder, not a child of it.
	public static final String sPathBackup = "../backup";

	/**
	 * Infos on the database clusters
	 */
	public static final String CDACTION_INFO = "Info";
	/**
	 * Browse some params.
	 */
	public static final String CDACTION_BROWSE = "Browse";
	
	/**
	 * Call the rebuild process
	 */
	public static final String CDACTION_REBUILD = "Rebuild";

	/**
	 * Delete records
	 */
	public static final String CDACTION_DELETERECORDS = "DeleteRecords";

	/**
	 * Delete records directly in the storage
	 */
	public static final String CDACTION_TRUNCATERECORDS = "TruncateRecords";

	/**
	 * Call the referential integrity check
	 */
	public static final String CDACTION_CHECKREFINTEGRITY = "CheckRefIntegrity";

	/**
	 * Call the storage check
	 */
	public static final String CDACTION_CHECKSTORAGE = "CheckStorage";

	/**
	 * Copy the database files to the backup folder
	 */
	public static final String CDACTION_BACKUPDB = "BackupDb";

	/**
	 * End of the backup
	 */
	public static final String CDACTION_ENDBACKUP = "EndBackup";
	/**
	 * Call the synchronisation
	 */
	public static final String CDACTION_SYNCH = "Synch";
	
	// Static and shared by every instance, and returned by getParamsInitializer whatever the exec
	// frame.
	public static Object sParamsInit = SvcAdminOdbReader.SINGLETON; 

	// Static and shared by every instance, and returned by getDialogResult whatever the exec
	// frame.
	public static Object sDialogResult = SvcAdminOdbSender.SINGLETON; 
	

	/**
	 * Exception returned in case of error
	 */
	protected ILogMsg fMessageException;
	
	/**
	 * Object propertie.
	 */
	protected Object fParamProps;

	public SvcAdminOdbDialog(SvcAdminOdb pService) {
		super(pService);
	}

	/**
	 * @return the paramProps
	 */
	public Object getParamProps() {
		return fParamProps;
	}

	/**
	 * @param pProps the paramProps to set
	 */
	public void setParamProps(Object pProps) {
		fParamProps = pProps;
	}

	@Override
	public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		return sParamsInit;
	}

	@Override
	public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
		return sDialogResult;
	}

	@Override
	protected String getDefaultCdAction() {
		// Browse does nothing in xExecuteDialog; the export itself is done by executeBrowse.
		return CDACTION_BROWSE;
	}
	
	@Override
	protected IDialog xExecuteDialog() throws Exception {
		// The dialog returns itself for every handled action; only unknown actions take the base
		// class result.
		IDialog vResult = this;
		String vCdAction = getCdAction();
		// Every branch runs inside this try, so a failure becomes fMessageException and is
		// published rather than thrown, and callers must inspect getMessageException.
		try{
		if(CDACTION_BROWSE.equals(vCdAction) || CDACTION_INFO.equals(vCdAction)) {
			//rien
		} else if(CDACTION_REBUILD.equals(vCdAction)) {
			final IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
			final IDatabase vDb = vDbDriver.getThreadLocalDatabase();
			vDb.callInLock(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Rebuild vRebuild = new Rebuild();
					// Options are built from fParamProps, and initRebuild has to run before call.
					vRebuild.setOptions(Options.objectToOptions(SvcAdminOdbDialog.this.getParamProps()));
					vRebuild.setDbDriver(vDbDriver);
					vRebuild.initRebuild();
					vRebuild.call();
					return null;
				}
			}, true);
		} else if (CDACTION_CHECKREFINTEGRITY.equals(vCdAction)){
			final IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
			final IDatabase vDb = vDbDriver.getThreadLocalDatabase();
			vDb.callInLock(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					CheckDb vCheckProcess = new CheckDb();
					vCheckProcess.setOptions(Options.objectToOptions(SvcAdminOdbDialog.this.getParamProps()));
					vCheckProcess.setDbDriver(vDbDriver);
					vCheckProcess.initCheck();
					vCheckProcess.call();
					// An error message wins over the report. If there is neither an error nor a
					// non-empty report, fMessageException keeps whatever value it had before.
					if(vCheckProcess.getErrorMsg() != null) {
						fMessageException = vCheckProcess.getErrorMsg();
					} else if(vCheckProcess.getReport().length() > 0){
						fMessageException = new LogMsg("Check referential intergrity report", ILogMsg.LogType.Info);
						((LogMsg)fMessageException).setDetails(vCheckProcess.getReport().toString());
					}
					return null;
				}
			}, false);
		} else if(CDACTION_CHECKSTORAGE.equals(vCdAction)) {
			IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
			Appendable vBuff = new StringBuilder();
			// checkStorage writes its report into the buffer, and the result is always logged as
			// Info whatever the buffer holds.
			vDbDriver.getStorage().checkStorage(vBuff, Options.objectToOptions(getParamProps()));
			fMessageException = new LogMsg("Check storage report", ILogMsg.LogType.Info);
			((LogMsg)fMessageException).setDetails(vBuff.toString());
		} else if(CDACTION_BACKUPDB.equals(vCdAction)) {
			final IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
			final IDatabase vDb = vDbDriver.getThreadLocalDatabase();
			// The cast assumes local storage, the kind that has a directory path to copy files
			// from.
			final File vDbRoot = new File(((OStorageLocal)vDb.getStorage()).getStoragePath());
			final File vDbBackup = new File(vDbRoot, sPathBackup);
			if(!vDbBackup.exists()) {
				vDbBackup.mkdirs();
			}
			// Inside the lock the storage is synched, the top-level files are copied, and then
			// blob deletion is locked until EndBackup.
			vDb.callInLock(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					vDb.getStorage().synch();
					File[] vFiles = vDbRoot.listFiles();
					// Only regular files directly in the storage folder are copied; subdirectories
					// are skipped.
					for (File vFile : vFiles) {
						if(vFile.isFile()) {
							long vFileSize = vFile.length();
							File vDest = new File(vDbBackup, vFile.getName());
							if(!vDest.exists()) {
								vDest.createNewFile();
							}
							FileChannel vSrc = null;
							FileChannel vDst = null;
							try {
								vSrc = new FileInputStream(vFile).getChannel();
								// FileOutputStream truncates an existing backup file, so each run
								// overwrites the previous copy.
								vDst = new FileOutputStream(vDest).getChannel();
								long vPos = 0L; long vCount = 0L;
								// The chunk is at most 64 KiB. For a 150000-byte file, the
								// transfers are 65536, 65536 and then 18928, which ends the loop
								// at zero. An empty file gives a single zero-length pass.
								long vBufferSize = Math.min(65536L, vFileSize);
								do {
									vCount = vSrc.transferTo(vPos, vBufferSize, vDst);
									vPos += vCount;
									vFileSize -= vCount;
								} while (vFileSize > 0);
							} finally {
								// Each close has its own try, so a failing source close still lets
								// the destination close run.
								try{vSrc.close();} catch(Exception e) {LogMgr.publishException(e);}
								try{vDst.close();} catch(Exception e) {LogMgr.publishException(e);}
							}
						}
					}
					((BlobStMgr)vDb.getManager("blobManager").getStorageManager()).lockDeleteBlobs();
					return null;
				}
			}, true);
			
		} else if(CDACTION_ENDBACKUP.equals(vCdAction)) {
			// Undoes the lockDeleteBlobs done at the end of BackupDb, without taking the database
			// lock.
			final IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
			final IDatabase vDb = vDbDriver.getThreadLocalDatabase();
			((BlobStMgr)vDb.getManager("blobManager").getStorageManager()).unlockDeleteBlobs();
		} else if(CDACTION_DELETERECORDS.equals(vCdAction)) {
			final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
			vDb.callInLock(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Deletion goes through the database API; compare TruncateRecords, which
					// removes records at storage level.
					deleteRecords(fParamProps);
					return null;
				}
			}, true);
		} else if(CDACTION_TRUNCATERECORDS.equals(vCdAction)) {
			final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
			vDb.callInLock(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Same reference format as DeleteRecords, but records are removed directly in
					// the storage.
					truncateRecords(fParamProps);
					return null;
				}
			}, true);
		} else if(CDACTION_SYNCH.equals(vCdAction)) {
			final IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
			// The storage is synched outside callInLock, unlike the other write actions.
			vDb.getStorage().synch();
		} else {
			// Any action code not handled above is left to the base dialog.
			vResult = super.xExecuteDialog();
		}
		} catch(Exception e) {
			fMessageException = LogMgr.getMessage(e);
			LogMgr.publishMessage(fMessageException);
		}
		return vResult;
	}

	// Writes an export element whose request attribute holds the CDM-serialized fParamProps, and
	// fills it with exportData.
	public void executeBrowse(OutputStream pOut)	throws Exception {
		XmlExportHelper vExport = new XmlExportHelper(pOut);
		StringBuilder vBuf = new StringBuilder(32);
		CdmSerializer.serializeCdmObject(fParamProps, vBuf);
		vExport.addAttribute("request", vBuf.toString());
		vExport.startElement("export");
		exportData(fParamProps, vExport);
		vExport.endElement("export");
	}
	
	// Appends one line per cluster in the form "name : count", after a "Clusters:" header.
	public void buidInfos(Appendable pAppendable) throws IOException {
		IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
		pAppendable.append("Clusters:\n");
		for (String vCluster : vDb.getClusterNames()) {
			pAppendable.append(vCluster).append(" : ").append(Long.toString(vDb.countClusterElements(vCluster))).append("\n");
		}
	}
	
	// Accepts a single reference string or a collection, possibly nested; other types and nulls
	// are ignored. A missing reference throws, and deletions already done for earlier items stay
	// done.
	protected void deleteRecords(Object pParamProps) {
		if(pParamProps == null) {
			return;
		}
		IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
		IDatabase vDb = vDbDriver.getThreadLocalDatabase();
		if(pParamProps instanceof String) {
			ORecordInternal vRec = getRecordByRef((String)pParamProps, vDb);
			if(vRec == null) {
				throw new ScException("Record not found : "+pParamProps);
			}
			vDb.delete(vRec);
		} else if(pParamProps instanceof Collection) {
			for (Object vSubProps : (Collection)pParamProps) {
				deleteRecords(vSubProps);
			}
		}
	}
	
	protected void truncateRecords(Object pParamProps) {
		if(pParamProps == null) {
			return;
		}
		IDbDriver vDbDriver = ((SvcAdminOdb)fService).getDbDriver();
		IDatabase vDb = vDbDriver.getThreadLocalDatabase();
		if(pParamProps instanceof String) {
			ORecordInternal vRec = getRecordByRef((String)pParamProps, vDb);
			if(vRec == null) {
				throw new ScException("Record not found : "+pParamProps);
			}
			// The identity and current version of the loaded record are passed straight to the
			// storage, bypassing database-level delete.
			vDb.getStorage().deleteRecord((ORecordId)vRec.getIdentity(), vRec.getRecordVersion(), 0, null);
		} else if(pParamProps instanceof Collection) {
			for (Object vSubProps : (Collection)pParamProps) {
				truncateRecords(vSubProps);
			}
		}
	}

	// Accepts a reference string, a Map request or a collection of either. A Map without a
	// "cluster" key exports nothing.
	protected void exportData(Object pParamProps, XmlExportHelper pExport) {
		IDatabase vDb = ((SvcAdminOdb)fService).getDbDriver().getThreadLocalDatabase();
		if(pParamProps == null) {
			return;
		}
		if(pParamProps instanceof String) {
			String vRefRecord = (String)pParamProps;
			ORecordInternal vRec = getRecordByRef(vRefRecord, vDb);
			if(vRec != null) {
				if(vRec instanceof IRecordStruct) {
					pExport.exportRecordStruct((IRecordStruct)vRec);
				} else {
					pExport.exportRecord(vRec);
				}
			} else {
				// An unknown reference is still written, as a null record element carrying the
				// reference string.
				pExport.exportNullRecord(vRefRecord);
			}
		} else if(pParamProps instanceof Map) {
			Map<String, Object> vRequest = (Map)pParamProps;
			if(vRequest.containsKey("cluster")) {
				exportCluster(vRequest, pExport, vDb);
			}
		} else if(pParamProps instanceof Collection) {
			for (Object vSubProps : (Collection)pParamProps) {
				exportData(vSubProps, pExport);
			}
		}
	}
	
	protected ORecordInternal getRecordByRef(String pRefRecord, IDatabase pDb) {
		ORecordInternal vRec = null;
		// A colon after the first character marks a record id such as "12:3". Anything else,
		// including a colon at position 0, is looked up in the ScIdIndex manager.
		if(pRefRecord.indexOf(':') > 0) {
			try {
				// Any load or parse failure is swallowed and yields null, which callers treat as
				// record not found.
				vRec = (ORecordInternal)pDb.load(new ORecordId(pRefRecord));
			} catch(Exception e) {}
		} else {
			IIndexMonoDbMgr<String, ORID> vIdx = (IIndexMonoDbMgr)pDb.getManager("ScIdIndex");
			try {
				// The index maps string identifiers to record ids, and its result is then loaded.
				vRec = (ORecordInternal)pDb.load(vIdx.get(pRefRecord));
			} catch(Exception e) {}
		}
		return vRec;
	}

	protected void exportCluster(Map<String, Object> pRequest, XmlExportHelper pExport, IDatabase pDb) {
		String vCluster = (String)pRequest.get("cluster");
		String vOffset = (String)pRequest.get("offset");
		// Offset and limit arrive as strings and default to 0 and -1. For example, offset "20" and
		// limit "10" export from position 20 with limit 10. A non-numeric value throws
		// NumberFormatException out of executeBrowse.
		int vOffs = vOffset != null ? Integer.parseInt(vOffset) : 0;
		String vLimit = (String)pRequest.get("limit");
		int vLim = vLimit != null ? Integer.parseInt(vLimit) : -1;
		pExport.exportCluster(pDb, vCluster, vOffs, vLim);
	}

	/**
	 * Message of the last execution (error or check report), null if none.
	 */
	public ILogMsg getMessageException() {
		// Only the check actions and the exception handler in xExecuteDialog set this value; other
		// successful actions leave it unchanged.
		return fMessageException;
	}
}
