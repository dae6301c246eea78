package eu.velvevo.core.service.backupinplace;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Service permettant d'effectuer des backups in place (sans interruption de service des nodes).
 * <p>
 * Communique avec les services implémentant {@link IBackupInPlaceNode}
 * <p>
 * <pre>
 * &lt;directory codeMethod="buildSrcSvc_Backup" provider="thisjar" name="wsa"&gt;
 *   &lt;...&gt;
 *     &lt;!-- Partie dediee au backup in place --&gt;
 *     &lt;node svcCode="hvWs"/&gt;
 *     &lt;node svcCode="dom"/&gt;
 *     &lt;node svcCode="sessionPool"/&gt;
 *     &lt;node svcCode="cachePool"/&gt;
 *   &lt;...&gt;
 * &lt;/directory&gt;
 * </pre>
 */
public class SvcBackupInPlace extends SvcBase {

  /**
   * La liste des codes de services implémentant {@link IBackupInPlaceNode} dont il va falloir saisir les méthodes
   * {@link IBackupInPlaceNode#execBackupInPlace(eu.velvevo.core.service.backupinplace.IBackupInPlaceNode.EBackupInPlaceStep, IBackupInPlaceNode.IBackupInPlaceContext, eu.velvevo.core.service.backup.IBackupNode.IBackupCallback)}
   */
  protected List<String> fSvcCdNodes = new ArrayList<String>();

  /**
   * L'équivalent en services d'objet f({@link #fSvcCdNodes}). Cet array est initialisé via
   * {@link #initAndLinkSvcs()}
   */
  protected IBackupInPlaceNode[] fNodes;

  /**
   * Le timeout pour le lock (context)
   */
  protected int fTimeoutForLockInMs = 30000;

  /**
   * Pending while its fEnded is -1; only one pending session is allowed at a time.
   */
  protected BackupInPlaceSession fLastSession;
  protected BackupInPlaceSession fPreviousBackup;

  public int getTimeoutForLockInMs() {
    return fTimeoutForLockInMs;
  }

  /**
   * Synchronized, so a concurrent start or end waits until locking of every node has finished.
   */
  public synchronized BackupInPlaceSession lockAndSynchDatas() {
    if(fLastSession != null && fLastSession.isPending()) {
      throw new ScException("BackupInPlace already started");
    }
    // The current session becomes the previous one only when a new one starts.
    fPreviousBackup = fLastSession;
    fLastSession = new BackupInPlaceSession(this, fNodes);
    fLastSession.lockAndSynchDatas();
    return fLastSession;
  }

  /**
   * Throws when nothing is pending, including when locking already failed and released the locks.
   */
  public synchronized void unlockDatas() {
    if(fLastSession != null && fLastSession.isPending()) {
      fLastSession.unlockDatas();
    } else {
      throw new ScException("No BackupInPlace pending");
    }
  }

  public synchronized BackupInPlaceSession getLastSession() {
    return fLastSession;
  }

  public synchronized BackupInPlaceSession getPreviousBackup() {
    return fPreviousBackup;
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcBackupInPlaceDialog(this);
  }

  @Override
  public void initAndLinkSvcs() {
    if(fSvcCdNodes.size() == 0) {
      throw new ScException("No backupInPlace nodes defined in svc " + getSvcCode());
    }
    // Keeps the configured order; nodes are called in this order at each step.
    fNodes = new IBackupInPlaceNode[fSvcCdNodes.size()];
    for(int i = 0; i < fNodes.length; i++) {
      IService vSvc = getUniverse().getService(fSvcCdNodes.get(i));
      if(vSvc == null) {
        throw new ScException("Svc '" + fSvcCdNodes.get(i) + "' not found but referenced as backupInPlaceNode in svc : " + getSvcCode());
      }
      if(vSvc instanceof IBackupInPlaceNode) {
        fNodes[i] = (IBackupInPlaceNode) vSvc;
      } else if(vSvc instanceof IAdaptable) {
        // Services that are not nodes themselves may supply one through adaptation.
        fNodes[i] = vSvc.getAdapted(IBackupInPlaceNode.class);
      }
      if(fNodes[i] == null) {
        throw new ScException("Svc '" + vSvc.getSvcCode() + "' found but does not implement " + IBackupInPlaceNode.class.getSimpleName()
            + " in svc : " + getSvcCode());
      }
    }
  }

  public void addNodeSvcCode(String pSvcCode) {
    fSvcCdNodes.add(pSvcCode);
  }

  public void setTimeoutForLockInMs(int pTimeoutForLockInMs) {
    fTimeoutForLockInMs = pTimeoutForLockInMs;
  }

}
