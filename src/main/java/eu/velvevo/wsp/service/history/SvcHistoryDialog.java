/*
 * Runs one trash or history action on a workspace and keeps the results for the sender. Each
 * action resolves the workspace from getParam, locates nodes starting from the workspace root,
 * checks a matching permission when enhanced security is on, performs its work and then reloads
 * fSrcNodes. Parameters arrive through the setters, filled by SvcHistoryReader unless the exec
 * frame declares another initializer, and SvcHistorySender renders the getters afterwards.
 * Security errors propagate, while any other failure is logged and kept in fError instead of being
 * thrown.
 */
package eu.velvevo.wsp.service.history;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.collections.SrcFeatureCollections;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.ids.SrcFeatureIds;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcDialogBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SvcHistoryDialog extends SvcDialogBase {

	public static final String CDACTION_ListTrashedNodes = "ListTrashedNodes";
	public static final String CDACTION_ListHistoryNodes = "ListHistoryNodes";

	public static final String CDACTION_RestoreFromTrash = "RestoreFromTrash";
	public static final String CDACTION_RestoreFromHistory = "RestoreFromHistory";

	public static final String CDACTION_DeletePermanentlyFromTrash = "DeletePermanentlyFromTrash";
	public static final String CDACTION_DeletePermanentlyFromHistory = "DeletePermanentlyFromHistory";

	/**
	 * Both refUri fields are marked for the activity log, so the logActivity calls below record
	 * the live and history references along with the action.
	 */
	@ActLogField("refUriLive")
	protected String fRefUriLive = null;
	@ActLogField("refUriHist")
	protected String fRefUriHist = null;

	protected IHWorkspace fWorkspace = null;

	/**
	 * Results for the sender: the live node the action started from, the node produced by a
	 * restore, and the trash or history list as it stands after the action; fields an action does
	 * not reach stay null.
	 */
	protected ISrcNode fSrcNodeLive = null;
	protected ISrcNode fSrcNodeRestored = null;
	protected List<ISrcNode> fSrcNodes = null;
	/**
	 * Set instead of throwing when an action fails for a reason other than security, so the sender
	 * can report it.
	 */
	protected ILogMsg fError = null;

	public SvcHistoryDialog(IService theService) {
		super(theService);
	}

	@Override
	protected String getDefaultCdAction() {
		// A request without an action code lists trashed nodes.
		return SvcHistoryDialog.CDACTION_ListTrashedNodes;
	}

	public void setParamRefUriLive(String theRefUri) {
		fRefUriLive = theRefUri;
	}

	public void setParamRefUriHist(String theRefUriHist) {
		fRefUriHist = theRefUriHist;
	}

	@Override
	public Object getParamsInitializer(IExecFrame theExecFrame, Object theDeclaredInExecFrame) {
		// An initializer declared in the exec frame wins; otherwise the history reader fills the
		// parameters.
		return theDeclaredInExecFrame != null ? theDeclaredInExecFrame : SvcHistoryReader.SINGLETON;
	}

	@Override
	public Object getDialogResult(IExecFrame theExecFrame, Object theDeclaredInExecFrame) {
		return theDeclaredInExecFrame != null ? theDeclaredInExecFrame : SvcHistorySender.SINGLETON;
	}
	
	@Override
	protected IDialog xExecuteDialog() throws Exception {
		IDialog vResult = this;
		String vCdAction = getCdAction();
		if (CDACTION_ListTrashedNodes.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				// An unknown workspace raises an exception that the generic catch below turns into
				// fError rather than letting it escape.
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				// The permission is checked with a null node, before any node is looked up.
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.ListTrashedNodes, null);
				// The special refUri /~air lists the air~trash collection at the workspace root
				// instead of the trash of one node; a null iterator from scanCollection yields an
				// empty list, so on this path fSrcNodes is not left null.
				if (fRefUriLive.equals("/~air")) {
					// Noeuds de la collection air~trash à la racine de l'atelier
					fSrcNodeLive = fWorkspace.findNodeByUri("");
					Iterator<ISrcContent> vIt = SrcFeatureCollections.scanCollection(fSrcNodeLive, "air~trash");
					if (vIt != null) {
						fSrcNodes = new ArrayList<>();
						while (vIt.hasNext()) {
							// Each collection entry is cast to ISrcNode; an entry that is not one
							// raises ClassCastException, which the generic catch stores in fError.
							fSrcNodes.add((ISrcNode) vIt.next());
						}
					} else {
						fSrcNodes = new ArrayList<>();
					}
				} else {
					fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
					fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);
				}
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to get trahsNodes for refUri : " + fRefUriLive);
				fError = LogMgr.getMessage(e);
			}
		} else if (CDACTION_ListHistoryNodes.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
				// History actions check the permission against the live node, resolved just
				// before.
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.ListHistoryNodes, fSrcNodeLive);
				fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to get historyNodes for refUri : " + fRefUriLive);
				fError = LogMgr.getMessage(e);
			}
		} else if (CDACTION_RestoreFromTrash.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
				// Trash actions check the permission against the trashed node itself, so that node
				// has to be looked up before the check.
				ISrcNode vTrashedNode = SrcFeatureHistory.getTrashedNode(fSrcNodeLive, fRefUriHist);
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromTrash, vTrashedNode);
				fSrcNodeRestored = SrcFeatureHistory.restoreNode(vTrashedNode);
				// Reloaded after the restore so the response shows the trash as it now stands.
				fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);	
				// Logs this dialog, including its refUri fields, in the activity log, and only
				// once the restore has succeeded.
				getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to restore from trash. refUri : " + fRefUriHist);
				fError = LogMgr.getMessage(e);
			}
		} else if (CDACTION_RestoreFromHistory.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.RestoreFromHistory, fSrcNodeLive);
				ISrcNode vHistoryNode = SrcFeatureHistory.getHistoryNode(fSrcNodeLive, fRefUriHist);
				fSrcNodeRestored = SrcFeatureHistory.restoreNode(vHistoryNode);
				// The history list is reloaded after the restore so the response reflects its new
				// state.
				fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);	
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to restore from history. refUri : " + fRefUriHist);
				fError = LogMgr.getMessage(e);
			}
		} else if (CDACTION_DeletePermanentlyFromHistory.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromHistory, fSrcNodeLive);
				ISrcNode vHistNode = SrcFeatureHistory.getHistoryNode(fSrcNodeLive, fRefUriHist);
				// The history entry is deleted before the list is reloaded, so the returned list
				// no longer contains it.
				SrcFeatureHistory.deletePermanentlyNode(vHistNode);
				fSrcNodes = SrcFeatureHistory.getHistoryNodes(fSrcNodeLive);	
				getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to delete pemanently from history. refUri : " + fRefUriHist);
				fError = LogMgr.getMessage(e);
			}
		} else if (CDACTION_DeletePermanentlyFromTrash.equals(vCdAction)) {
			try {
				String vWspCode = getParam();
				fWorkspace = ((SvcHistory) this.fService).getRepository(this).getWsp(vWspCode, true);
				if (fWorkspace == null) {
					throw LogMgr.newException("Workspace '" + vWspCode + "' unknown.");
				}
				fSrcNodeLive = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fRefUriLive);
				ISrcNode vTrashedNode = SrcFeatureHistory.getTrashedNode(fSrcNodeLive, fRefUriHist);
				if(ScSecurity.isEnhancedSecurity()) fWorkspace.checkPermission(SvcHistory_Perms.DeletePermanentlyFromTrash, vTrashedNode);
				// The trashed node is deleted before the trash list is reloaded and the activity
				// logged.
				SrcFeatureHistory.deletePermanentlyNode(vTrashedNode);
				fSrcNodes = SrcFeatureHistory.getTrashedNodes(fSrcNodeLive);	
				getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
			}catch(ScSecurityError e) {
				throw e;
			} catch (Exception e) {
				LogMgr.addMessage(e, "Fail to delete pemanently from trash. refUri : " + fRefUriHist);
				fError = LogMgr.getMessage(e);
			}
		} else {
			// Any other action code is left to the base class, whose result is returned in place
			// of this dialog.
			vResult = super.xExecuteDialog();
		}
		return vResult;
	}

	public ISrcNode getSrcNodeLive() {
		return fSrcNodeLive;
	}

	public ISrcNode getSrcNodeRestored() {
		return fSrcNodeRestored;
	}

	/**
	 * Null when an action failed before its list was assigned, or when none of these actions ran.
	 */
	public List<ISrcNode> getSrcNodes() {
		return fSrcNodes;
	}

	public ILogMsg getError() {
		return fError;
	}
}
