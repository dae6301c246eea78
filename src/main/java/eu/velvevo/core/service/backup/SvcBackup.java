/*
 * Manages backup, restore and backup-deletion sessions over a set of backup node services, keeping
 * each backup in its own folder under fBackupReposPath and each restore in its own folder under
 * fRestoreReposPath. A backup or restore first claims fCurrentSession with compareAndSet, so only
 * one of them can hold it at a time; the same reference is passed to the session, and the session
 * is then run on a thread from LangUtils' thread provider. initAndLinkSvcs must fill fNodes, and
 * startSvc must create both repository roots, before any session is started. Ids come from a date
 * pattern or a persistent sequence, and an id's folder is created at the moment the id is
 * reserved.
 */
package eu.velvevo.core.service.backup;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.LangUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.core.utils.PersistentSequencer;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SvcBackup extends SvcBase {

  /**
   * These fields are public, static and non-final, so they can be reassigned. getBackup reads
   * sBackupInfoFileName inside each backup folder to rebuild a stored backup description.
   */
  public static String sBackupInfoFileName = "backupInfo.json",
                       sDeletingBackupInfoFileName = "backupInfo~deleting.json",
                       sRestoreInfoFileName = "restoreInfo.json";

  /**
   * One Formatter shared by all instances writes into a single StringBuilder. Formatter appends,
   * so each id build resets the buffer to length zero first.
   */
  protected static final Formatter sIdFormatter = new Formatter(new StringBuilder(16), Locale.US);

  protected Path fBackupReposPath;
  /**
   * Argument 1 is a millisecond time. The pattern gives a four-digit year, two-digit month and
   * day, an underscore, then hour, minute, second and three-digit millisecond, making 18
   * characters in total.
   */
  protected String fBackupIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";
  protected Path fRestoreReposPath;
  protected String fRestoreIdFactory = "%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS%1$tL";
  protected List<String> fSvcCdNodes = new ArrayList<>();
  /**
   * Filled by initAndLinkSvcs in the same order as fSvcCdNodes, and null until that runs.
   */
  protected IBackupNode[] fNodes;
  /**
   * Non-null only after setBackupIdFactory has received a non-empty sequence path.
   */
  protected PersistentSequencer fSequencer;
  protected int fTimeoutForLockInMs = 30000;// 30s
  protected Map<String, String> fDefaultProps; // May be null


  protected final AtomicReference<SessionAbstract> fCurrentSession = new AtomicReference<>();
  protected SessionBackup fLastBackup;
  protected SessionRestore fLastRestore;
  protected SessionDeleteBackup fLastDeleteBackup;

  public int getTimeoutForLockInMs() {
    return fTimeoutForLockInMs;
  }


  /**
   *
   * @param pBackupId (may be null)
   * @param pOptions  (may be null)
   * @return null if an session is already in progress
   */
  public IBackupInfo startBackup(String pBackupId, Map<String, Object> pOptions) {
    // This early check avoids creating a folder while a session is running. The compareAndSet
    // below is the actual guard, because another thread can claim the slot between the two.
    if (fCurrentSession.get() != null) {
      return null;
    }

    String vId;
    Path vBackupPath;
    // A caller-supplied id is validated by getBackupPath and must not already exist.
    // createDirectory also fails if the folder appears at the same moment.
    if (pBackupId != null) {
      vId = pBackupId;
      vBackupPath = getBackupPath(vId);
      if (Files.exists(vBackupPath)) {
        throw LogMgr.newException("The backup '%s' already exist.", pBackupId);
      }
      try {
        Files.createDirectory(vBackupPath);
      }
      catch (Exception e) {
        throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
      }
    }
    else {
      // createBackupId reserves the id by creating its folder, so both branches end with an
      // existing, empty folder.
      vId = createBackupId();
      vBackupPath = getBackupPath(vId);
    }
    SessionBackup vSession = new SessionBackup(this, fCurrentSession, fNodes, vId, vBackupPath, fDefaultProps, pOptions);
    // If another session claimed the slot in the meantime, the empty folder just created is
    // removed and null is returned, as when busy at entry.
    if (!fCurrentSession.compareAndSet(null, vSession)) {
      try {
        Files.delete(vBackupPath);
      }
      catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    try {
      fLastBackup = vSession;
      // fLastBackup is set before execution so getLastBackup and getBackups already see the
      // session. If execute throws, the slot is released so later starts are not blocked forever.
      LangUtils.getThreadProvider().execute(vSession);
      return vSession;
    }
    catch (Throwable e) {
      fCurrentSession.set(null);
      throw e;
    }
  }

  public IRestoreInfo startRestore(String pBackupId, boolean pWithCatchUp, Map<String, Object> pOptions) {
    if (fCurrentSession.get() != null) {
      return null;
    }

    // Validates pBackupId and throws ScSecurityError before any restore folder is created.
    Path vBackupPath = getBackupPath(pBackupId);

    String vRestoreId = createRestoreId();
    Path vRestorePath = getRestorePath(vRestoreId);

    SessionRestore vSession = new SessionRestore(this, fCurrentSession, fNodes, pBackupId, vBackupPath);
    vSession.initRestoreSession(fDefaultProps, pOptions, vRestoreId, vRestorePath, pWithCatchUp);
    // Same claim-or-undo sequence as startBackup, except that the restore folder is removed
    // instead.
    if (!fCurrentSession.compareAndSet(null, vSession)) {
      try {
        Files.delete(vRestorePath);
      }
      catch (Exception e) {
        LogMgr.publishException(e);
      }
      return null;
    }
    try {
      fLastRestore = vSession;
      LangUtils.getThreadProvider().execute(vSession);
      return vSession;
    }
    catch (Throwable e) {
      fCurrentSession.set(null);
      throw e;
    }
  }

  public IDeleteBackupInfo deleteBackup(String pBackupId, Map<String, Object> pOptions) {
    Path vBackupPath = getBackupPath(pBackupId);
    // Deletion never claims fCurrentSession; it only receives whatever session is current,
    // possibly null, and is always executed.
    SessionDeleteBackup vSession = new SessionDeleteBackup(this, fNodes, pBackupId, vBackupPath, fDefaultProps, pOptions, fCurrentSession.get());
    fLastDeleteBackup = vSession;
    LangUtils.getThreadProvider().execute(vSession);
    return vSession;
  }

  public SessionBackup getLastBackup() {
    return fLastBackup;
  }

  public SessionRestore getLastRestore() {
    return fLastRestore;
  }

  public SessionDeleteBackup getLastDeleteBackup() {
    return fLastDeleteBackup;
  }


  protected Path getBackupPath(String pBackupId) {
    // Keeps the id to one plain name directly under the repository. For example, "a/b", "x..y",
    // ".", "~tmp" and "" are all rejected.
    if (pBackupId.length() == 0 || pBackupId.charAt(0) == '~' || pBackupId.indexOf('/') >= 0 || pBackupId.indexOf('\\') >= 0 || pBackupId.indexOf("..") >= 0
        || pBackupId.equals(".")) {
      throw new ScSecurityError("BackupId not allowed : " + pBackupId);
    }
    return fBackupReposPath.resolve(pBackupId);
  }

  protected IBackupInfo getBackup(String pBackupId) {
    return getBackup(getBackupPath(pBackupId));
  }

  /**
   * Returns null when the path is not a folder or has no info file. An info file that exists but
   * cannot be read or parsed throws instead.
   */
  protected IBackupInfo getBackup(Path pBackupPath) {
    if (Files.isDirectory(pBackupPath)) {
      Path vInfoPath = pBackupPath.resolve(SvcBackup.sBackupInfoFileName);
      if (Files.exists(vInfoPath)) {
        try {
          return new BackupInfoStored(new String(Files.readAllBytes(vInfoPath), StandardCharsets.UTF_8));
        }
        catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Parsing backup info failed : " + vInfoPath + ". Clean up this backup manually.");
        }
      }
    }
    return null;
  }

  /**
   * The entry matching the last backup started by this instance is returned as the live session
   * object rather than read from disk. Entries that fail to parse are logged and skipped, while a
   * failure to list the folder is rethrown.
   */
  public List<IBackupInfo> getBackups() {
    List<IBackupInfo> vResult = new ArrayList<>();
    SessionBackup vLast = getLastBackup();
    try (DirectoryStream<Path> vStream = Files.newDirectoryStream(fBackupReposPath)) {
      for (Path vPath : vStream) {
        boolean vIsLast = vLast != null && vPath.getFileName().toString().equals(vLast.getBackupId());
        if (vIsLast) {
          vResult.add(vLast);
        }
        else {
          try {
            IBackupInfo vInfo = getBackup(vPath);
            if (vInfo != null) {
              vResult.add(vInfo);
            }
          }
          catch (Exception e) {
            LogMgr.publishException(e);
          }
        }
      }
    }
    catch (Exception e1) {
      throw TunneledException.wrap(e1);
    }

    // Orders by getStarted descending, so the newest comes first. For example, values 5 and 9 are
    // returned as 9 then 5.
    Collections.sort(vResult, new Comparator<IBackupInfo>() {
      @Override
      public int compare(IBackupInfo p1, IBackupInfo p2) {
        return p1.getStarted() < p2.getStarted() ? 1
            : p1.getStarted() == p2.getStarted() ? 0 : -1;
      }
    });

    return vResult;
  }

  protected Path getRestorePath(String pRestoreId) {
    // A looser check than getBackupPath: only separators and ".." are rejected here.
    if (pRestoreId.indexOf('/') >= 0 || pRestoreId.indexOf('\\') >= 0 || pRestoreId.indexOf("..") >= 0) {
      throw new ScSecurityError("RestoreId not allowed : " + pRestoreId);
    }
    return fRestoreReposPath.resolve(pRestoreId);
  }

  /**
   * The instance lock serializes formatting into the shared buffer and reserving the folder. In
   * the sequence branch, argument 2 is the next sequence value; with the "%2$d" factory, value 42
   * gives id "42". An existing folder is not retried and fails the call.
   */
  protected synchronized String createBackupId() {
    try {
      ((StringBuilder)sIdFormatter.out()).setLength(0);
      if (fSequencer != null) {
        String vNewId = sIdFormatter.format(fBackupIdFactory, System.currentTimeMillis(), fSequencer.newValue()).out().toString();
        Path vBackupPath = getBackupPath(vNewId);
        try {
          Files.createDirectory(vBackupPath);
          return vNewId;
        }
        catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
        }
      }
      else {
        // Time branch: if the folder already exists, the next millisecond is tried. For example,
        // if the id ending in 123 is taken, the id ending in 124 is tried next, so ids created in
        // the same millisecond still differ.
        long vNow = System.currentTimeMillis();
        do {
          ((StringBuilder)sIdFormatter.out()).setLength(0);
          String vNewId = sIdFormatter.format(fBackupIdFactory, vNow).out().toString();
          Path vBackupPath = getBackupPath(vNewId);
          try {
            Files.createDirectory(vBackupPath);
            return vNewId;
          }
          catch (FileAlreadyExistsException e) {
            vNow++;
          }
          catch (Exception e) {
            throw LogMgr.wrapMessage(e, "Backup creation root folder failed : " + vBackupPath);
          }
        }
        while (true);
      }
    }
    catch (Exception e) {
      // Also catches exceptions already wrapped above, so they reach the caller wrapped a second
      // time.
      throw LogMgr.wrapMessage(e, "Build new archive Id failed");
    }
  }

  /**
   * Uses the same time-plus-retry scheme as the time branch of createBackupId, applied to restore
   * ids.
   */
  protected synchronized String createRestoreId() {
    try {
      ((StringBuilder)sIdFormatter.out()).setLength(0);
      long vNow = System.currentTimeMillis();
      do {
        ((StringBuilder)sIdFormatter.out()).setLength(0);
        String vNewId = sIdFormatter.format(fRestoreIdFactory, vNow).out().toString();
        Path vRestorePath = getRestorePath(vNewId);
        try {
          Files.createDirectory(vRestorePath);
          return vNewId;
        }
        catch (FileAlreadyExistsException e) {
          vNow++;
        }
        catch (Exception e) {
          throw LogMgr.wrapMessage(e, "Restore creation root folder failed : " + vRestorePath);
        }
      }
      while (true);
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Build new archive Id failed");
    }
  }


  @Override
  public ISvcDialog newDialog() {
    return new SvcBackupDialog(this);
  }

  /**
   * An empty node list is an error. Each code must name an existing service that either is an
   * IBackupNode or adapts to one.
   */
  @Override
  public void initAndLinkSvcs() {
    if (fSvcCdNodes.size() == 0) {
      throw new ScException("No backup nodes defined in svc " + getSvcCode());
    }
    fNodes = new IBackupNode[fSvcCdNodes.size()];
    for (int i = 0; i < fNodes.length; i++) {
      IService vSvc = getUniverse().getService(fSvcCdNodes.get(i));
      if (vSvc == null) {
        throw new ScException("Svc '" + fSvcCdNodes.get(i) + "' not found but referenced as backupNode in svc : " + getSvcCode());
      }
      else if (vSvc instanceof IBackupNode) {
        fNodes[i] = (IBackupNode)vSvc;
      }
      else if (vSvc instanceof IAdaptable) {
        // getAdapted may yield null; the check below turns that into a ScException.
        fNodes[i] = vSvc.getAdapted(IBackupNode.class);
      }
      if (fNodes[i] == null) {
        throw new ScException("Svc '" + vSvc.getSvcCode() + "' found but does not implement IBackupNode in svc : " + getSvcCode());
      }
    }
  }

  @Override
  public void startSvc() {
    super.startSvc();
    try {
      // createDirectories succeeds when the folder already exists, so a restart keeps earlier
      // backups.
      Files.createDirectories(fBackupReposPath);
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backups folder root failed : " + fBackupReposPath);
    }
    try {
      Files.createDirectories(fRestoreReposPath);
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init restore folder root failed : " + fRestoreReposPath);
    }
  }

  @Override
  public void stopSvc() {
    super.stopSvc();
    // The sequencer is closed only after the base service has stopped.
    if (fSequencer != null) {
      fSequencer.closeSeq();
    }
  }

  public void addNodeSvcCode(String pSvcCode) {
    fSvcCdNodes.add(pSvcCode);
  }

  /**
   * The map is created on first use, so fDefaultProps stays null if no default is ever added. A
   * repeated key replaces the earlier value.
   */
  public void addDefaultProp(String pKey, String pValue) {
    if (fDefaultProps == null) {
      fDefaultProps = new HashMap<>();
    }
    fDefaultProps.put(pKey, pValue);
  }

  public void setTimeoutForLockInMs(int pTimeoutForLockInMs) {
    fTimeoutForLockInMs = pTimeoutForLockInMs;
  }

  public void setBackupReposPath(Path pSnaphotReposPath) {
    this.fBackupReposPath = pSnaphotReposPath;
  }

  /**
   * A sequence path creates the sequencer and switches the factory to the bare sequence value. A
   * non-empty template then overrides that, and can mix %1$t date fields with %2$ sequence fields.
   * If both arguments are empty, the previous factory is kept.
   */
  public void setBackupIdFactory(String pTemplateBackupId, String pSequencePath) {
    try {
      if (pSequencePath != null && pSequencePath.length() > 0) {
        this.fSequencer = new PersistentSequencer(Paths.get(pSequencePath), 1L, 8);
        this.fBackupIdFactory = "%2$d";
      }
      if (pTemplateBackupId != null && pTemplateBackupId.length() > 0) {
        this.fBackupIdFactory = pTemplateBackupId;
      }
    }
    catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Init backupId factory for service '" + getSvcCode() + "' failed with sequencePath : " + pSequencePath);
    }
  }

  public void setRestoreReposPath(Path pRestoreReposPath) {
    this.fRestoreReposPath = pRestoreReposPath;
  }

  /**
   * Null or empty leaves the current pattern in place. The pattern is given one argument, the
   * millisecond time.
   */
  public void setRestoreIdFactory(String pRestoreIdFactory) {
    if (pRestoreIdFactory != null && pRestoreIdFactory.length() > 0) {
      this.fRestoreIdFactory = pRestoreIdFactory;
    }
  }
}
