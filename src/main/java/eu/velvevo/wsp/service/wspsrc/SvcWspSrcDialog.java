/*
 * Runs one action on the source nodes of a workspace, chosen by the dialog's action code: read,
 * write, delete, copy or move, rename or duplicate, set roles, update fields, create or move "air"
 * entries, or update CID end points. xExecuteDialog dispatches on getCdAction(), and each named
 * action first calls findSrcs. findSrcs resolves the workspace from getParam(), an optional source
 * workspace for CopyTo, the node for fParamRefUri and the nodes for fParamRefUris, and stores them
 * in fields. When enhanced security is on, the branches call a checkPermFor method before changing
 * anything. Errors are stored in fError and fException instead of being thrown, and the dialog
 * itself is returned so the result sender can read these fields.
 */
package eu.velvevo.wsp.service.wspsrc;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.m.bdp.module.rename.HRenamingPlanSet;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.ISrcServer;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;

import eu.velvevo.commons.actlog.ActLogField;
import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.security.ScSecurity;
import eu.velvevo.commons.security.ScSecurityError;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.core.dialog.IDialog;
import eu.velvevo.core.execframe.IExecFrame;
import eu.velvevo.core.service.SvcDialogBase;
import eu.velvevo.wsp.item.ICidEndPoints;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wsp.service.SvcWspBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SvcWspSrcDialog extends SvcDialogBase {
  // Actions possibles
  public static final String CDACTION_GetSrc = "GetSrc";
  public static final String CDACTION_PutSrc = "PutSrc";
  public static final String CDACTION_CopyTo = "CopyTo";
  public static final String CDACTION_MoveTo = "MoveTo";
  public static final String CDACTION_Rename = "Rename";
  public static final String CDACTION_Duplicate = "Duplicate";
  public static final String CDACTION_Delete = "Delete";
  public static final String CDACTION_SetSpecifiedRoles = "SetSpecifiedRoles";
  public static final String CDACTION_UpdateFields = "UpdateFields";
  public static final String CDACTION_CreateAirItem = "CreateAirItem";
  public static final String CDACTION_MoveToAir = "MoveToAir";
  public static final String CDACTION_UpdateCidEndPoints = "UpdateCidEndPoints";
  public static final String ERROR_sourceNotFound = "sourceNotFound";

  /**
   * In Rename and Duplicate this is the destination node itself; in CopyTo and MoveTo it is the
   * destination parent. findSrcs always resolves it against the root of fWorkspace.
   */
  protected String fParamRefUri; // uri référente
  /**
   * findSrcs resolves these against the root of fWorkspaceFrom, in this order, into fSrcNodes.
   */
  protected List<String> fParamRefUris; // uris référente pour copier/dupliquer plusieurs ressources
  /**
   * Content written to the node by PutSrc, and the content passed to the collection handler by
   * CreateAirItem.
   */
  protected InputStream fParamStream;
  /**
   * Meaning depends on the action: fromWspCd for CopyTo, user key to role map for
   * SetSpecifiedRoles, field name to value for UpdateFields, mvcc and endPoints for
   * UpdateCidEndPoints, and entry options for the air actions.
   */
  protected Map<String, Object> fParamOptions;

  // Interfaces d'accés à la ressource
  protected IHWorkspace fWorkspace;
  /**
   * Same object as fWorkspace unless CopyTo supplies fromWspCd; the copy and move code compares
   * the two by reference to choose same-workspace or inter-workspace handling.
   */
  protected IHWorkspace fWorkspaceFrom; // utilise dans copy inter wsp
  protected ISrcNode fSrcNode; // noeud
  /**
   * CopyTo, MoveTo and MoveToAir replace each entry with the node it became, so the result
   * describes the new locations.
   */
  protected List<ISrcNode> fSrcNodes; // noeud from pour copier/dupliquer plusieurs ressources
  /**
   * Set by findSrcs when resolution fails, or by xExecuteDialog from any caught exception, in
   * which case fException is set as well.
   */
  protected ILogMsg fError;
  protected Exception fException;

  public SvcWspSrcDialog(SvcWspSrc pService) {
    super(pService);
  }

  public void setParamRefUri(String pRefUri) {
    fParamRefUri = pRefUri;
  }

  public String getParamRefUri() {
    return fParamRefUri;
  }

  public void setParamRefUris(List<String> pParamRefUris) {
    fParamRefUris = pParamRefUris;
  }

  public List<String> getParamRefUris() {
    return fParamRefUris;
  }

  public void setParamStream(InputStream pParamStream) {
    fParamStream = pParamStream;
  }

  public InputStream getParamStream() {
    return fParamStream;
  }

  public void setParamOptions(Map<String, Object> pParamOptions) {
    this.fParamOptions = pParamOptions;
  }

  @ActLogField("options")
  public Map<String, Object> getParamOptions() {
    return fParamOptions;
  }

  /**
   * Initialise les paramètres du dialogue.
   */
  @Override
  public Object getParamsInitializer(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Uses the reader declared in the exec frame when there is one, else the shared
    // SvcWspSrcReader.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcReader.SINGLETON;
  }

  @Override
  public Object getDialogResult(IExecFrame pExecFrame, Object pDeclaredInExecFrame) {
    // Uses the sender declared in the exec frame when there is one, else the shared
    // SvcWspSrcSender.
    return pDeclaredInExecFrame != null ? pDeclaredInExecFrame : SvcWspSrcSender.SINGLETON;
  }

  public IHWorkspace getWorkspace() {
    return fWorkspace;
  }

  public ISrcNode getSrcNode() {
    return fSrcNode;
  }

  public List<ISrcNode> getSrcNodes() {
    return fSrcNodes;
  }

  public ILogMsg getError() {
    return fError;
  }

  public Exception getException() {
    return fException;
  }

  @Override
  protected String getDefaultCdAction() {
    // A request without an action code only reads the source.
    return CDACTION_GetSrc;
  }

  @Override
  protected IDialog xExecuteDialog() throws Exception {
    // Every handled action returns this dialog, so the sender reads the workspace, nodes and error
    // fields; only unknown actions take the base class result.
    IDialog vResult = this;
    String vCdAction = getCdAction();
    try {
      if (CDACTION_GetSrc.equals(vCdAction)) {
        findSrcs();
        // Checked only when findSrcs succeeded, because checkPermForGet dereferences fWorkspace,
        // which is null after a failed lookup.
        if (ScSecurity.isEnhancedSecurity()) {
          if (fError == null) checkPermForGet();
        }

      } else if (CDACTION_PutSrc.equals(vCdAction)) {
        findSrcs();
        // Nothing is written when no ref URI was given or it did not resolve.
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForPut(fSrcNode);
          SrcFeatureStreams.writeFrom(fSrcNode, fParamStream);
        }

      } else if (CDACTION_Delete.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForDelete(fSrcNode);
          fSrcNode.removeSrc();
        }
        if (fSrcNodes != null) {
          // All permissions are checked before the first removal, so a refusal on one node leaves
          // every node in place.
          if (ScSecurity.isEnhancedSecurity()) for (ISrcNode vNode : fSrcNodes) {
            checkPermForDelete(vNode);
          }
          for (ISrcNode vNode : fSrcNodes) {
            vNode.removeSrc();
          }
        }

      } else if (CDACTION_CopyTo.equals(vCdAction) || CDACTION_MoveTo.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          // Fast path for a single source in the same workspace; the destination is the child of
          // fSrcNode that has the source's content name.
          if (fSrcNodes.size() == 1 && fWorkspace == fWorkspaceFrom) {
            ISrcNode vSrc = fSrcNodes.get(0);
            ISrcNode vDst = fSrcNode.findNodeChild(vSrc.getContentName());
            // A content status of zero or less counts as a missing source and stops the action.
            if (vSrc.getContentStatus() <= 0) throw LogMgr.newException(ERROR_sourceNotFound, ILogMsg.LogType.Halt);
            if (CDACTION_MoveTo.equals(vCdAction)) {
              if (ScSecurity.isEnhancedSecurity()) checkPermForMove(vSrc, vDst);
              SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            } else {
              if (ScSecurity.isEnhancedSecurity()) checkPermForCopy(vSrc, vDst);
              SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_MERGE);
            }
            // Store the destination so the result points at the copied or moved node.
            fSrcNodes.set(0, vDst);
          } else {
            // General path for several sources or a copy across workspaces; the target root is
            // passed to the plan only when the workspaces differ, otherwise null.
            ISrcServer vNewResolverId = null;
            if (fWorkspace != fWorkspaceFrom) vNewResolverId = fWorkspace.findNodeByUri("");
            // The plan collects each source URI with its target node, rooted at the source
            // workspace and using the target workspace's id awareness.
            HRenamingPlanSet vPlan = new HRenamingPlanSet(fWorkspaceFrom.findNodeByUri(""), fWorkspace.getWspDefinition().isIdAware(), vNewResolverId);
            final List<String> vNamesAdded = new ArrayList<String>(fSrcNodes.size());
            final List<ISrcNode> vTargets = new ArrayList<ISrcNode>(fSrcNodes.size());
            for (ISrcNode vFrom : fSrcNodes) {
              if (vFrom.getContentStatus() <= 0) throw LogMgr.newException(ERROR_sourceNotFound, ILogMsg.LogType.Halt);
              String vTargetName = vFrom.getContentName();
              if (vNamesAdded.contains(vTargetName)) {
                // Collision rule for a name already used in this batch: the part before the first
                // '.' (the whole name if it has none) becomes the prefix. For example "a.xml"
                // becomes "a_1.xml", then "a_2.xml", until the target child has content status -1
                // and the name is not used in this batch.
                int vFirstPoint = vTargetName.indexOf('.');
                // A name with no dot uses the whole name as prefix and an empty suffix, so a
                // second "readme" becomes "readme_1".
                if (vFirstPoint < 0) vFirstPoint = vTargetName.length();
                String vPrefix = vTargetName.substring(0, vFirstPoint) + "_";
                String vSuffix = vTargetName.substring(vFirstPoint, vTargetName.length());
                int vCounter = 1;
                ISrcNode vTarget;
                do {
                  vTargetName = vPrefix + vCounter++ + vSuffix;
                  vTarget = fSrcNode.findNodeChild(vTargetName);
                } while (!(vTarget.getContentStatus() == -1) || vNamesAdded.contains(vTargetName));
              }
              vNamesAdded.add(vTargetName);
              ISrcNode vTarget = fSrcNode.findNodeChild(vTargetName);
              vTargets.add(vTarget);
              vPlan.addRenamingEntry(vFrom.getSrcUri(), vTarget);
            }
            // The plan is current only while the copies and moves run, and the finally block
            // clears it even when one of them fails.
            WspSrcUtil.setCurrentRenamingPlan(vPlan);
            try {
              boolean vIsMove = CDACTION_MoveTo.equals(vCdAction);
              // All permissions are checked before the first copy or move, so a refusal leaves
              // every source untouched.
              if (ScSecurity.isEnhancedSecurity()) for (int i = 0; i < fSrcNodes.size(); i++) {
                if (vIsMove) checkPermForMove(fSrcNodes.get(i), vTargets.get(i));
                else
                  checkPermForCopy(fSrcNodes.get(i), vTargets.get(i));
              }
              for (int i = 0; i < fSrcNodes.size(); i++) {
                ISrcNode vFrom = fSrcNodes.get(i);
                ISrcNode vTarget = vTargets.get(i);
                if (vIsMove) SrcFeatureCopyMove.move(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                else
                  SrcFeatureCopyMove.copy(vFrom, vTarget, SrcFeatureCopyMove.ITEB_MERGE);
                // Each source entry is replaced by its target in the same position, matching
                // vTargets.
                fSrcNodes.set(i, vTarget);
              }
            } finally {
              WspSrcUtil.setCurrentRenamingPlan(null);
            }
          }
        }

      } else if (CDACTION_Rename.equals(vCdAction) || CDACTION_Duplicate.equals(vCdAction)) {
        findSrcs();
        // Here fSrcNode is the new node itself, not a parent, and exactly one source is accepted;
        // other counts do nothing.
        if (fSrcNode != null && fSrcNodes.size() == 1) {
          ISrcNode vSrc = fSrcNodes.get(0);
          ISrcNode vDst = fSrcNode;
          if (vSrc.getContentStatus() <= 0) throw LogMgr.newException(ERROR_sourceNotFound, ILogMsg.LogType.Halt);
          if (CDACTION_Rename.equals(vCdAction)) {
            if (ScSecurity.isEnhancedSecurity()) checkPermForRename(vSrc, vDst);
            SrcFeatureCopyMove.move(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
          } else {
            if (ScSecurity.isEnhancedSecurity()) checkPermForDuplicate(vSrc, vDst);
            SrcFeatureCopyMove.copy(vSrc, vDst, SrcFeatureCopyMove.ITEB_FAIL_COPY);
          }
        }

      } else if (CDACTION_SetSpecifiedRoles.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForSetRoles(fSrcNode);
          // Each option entry maps a user key to a map with allowedRoles and deniedRoles. A null
          // or non-map value clears both lists for that key, and a missing list key passes null,
          // so {"u": {"allowedRoles": ["r"]}} allows r and clears the denied roles.
          IRolesSpecifier vRoleSpecifier = fSrcNode.getAspect(SrcFeatureRoles.ROLESSPECIFIER_ASPECT);
          try {
            for (Map.Entry<String, Object> vUserSpec : fParamOptions.entrySet()) {
              if (vUserSpec.getValue() == null || !(vUserSpec.getValue() instanceof Map<?, ?>)) {
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), null);
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), null);
              } else {
                @SuppressWarnings("unchecked")
                Map<String, Collection<String>> vRolesSpec = (Map<String, Collection<String>>) vUserSpec.getValue();
                vRoleSpecifier.setAllowedRoles(vUserSpec.getKey(), vRolesSpec.get("allowedRoles"));
                vRoleSpecifier.setDeniedRoles(vUserSpec.getKey(), vRolesSpec.get("deniedRoles"));
              }
            }
          } finally {
            // Saving and logging run in finally, so changes applied before an exception are still
            // saved and recorded.
            vRoleSpecifier.saveRolesSpecif();
            getUniverse().logActivity(ACTLOGTYPE_svcDialog, this);
          }
        }

      } else if (CDACTION_UpdateFields.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForUpdateFields(fSrcNode);
          IFieldsUpdaterAspect vFieldsUpdater = fSrcNode.getAspect(IFieldsUpdaterAspect.TYPE);
          // Without the fields aspect the action does nothing and reports no error.
          if (vFieldsUpdater != null) {
            // Updates are bracketed by start and end, and the end call runs in finally even when
            // one field fails; field names are interned before use.
            vFieldsUpdater.startUpdateFields();
            try {
              for(Map.Entry<String, Object> vField:fParamOptions.entrySet()) {
                vFieldsUpdater.updateField(vField.getKey().intern(), vField.getValue());
              }
            } finally {
              vFieldsUpdater.endUpdateFields();
            }
          }
        }

      } else if (CDACTION_CreateAirItem.equals(vCdAction)) {
        findSrcs();
        if (ScSecurity.isEnhancedSecurity()) checkPermForCreateAirItem();
        // Air entries are created through the collection handler of the workspace root; without
        // one the action fails.
        ISrcCollectionHandler vCollHandler = fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
        if (vCollHandler == null) throw new ScException("AirItem not available");
        // The created entry's node becomes fSrcNode so the result describes it.
        fSrcNode = vCollHandler.createEntry("air", fParamStream, fParamOptions).getAspect(ISrcNode.TYPE);

      } else if (CDACTION_MoveToAir.equals(vCdAction)) {
        findSrcs();
        ISrcCollectionHandler vCollHandler = fWorkspace.findNodeByUri("").getAspect(ISrcCollectionHandler.TYPE);
        if (vCollHandler == null) throw new ScException("Air collection not available");
        for (int i = 0; i < fSrcNodes.size(); i++) {
          ISrcNode vSrcNode = fSrcNodes.get(i);
          // A non-item stops the loop with an error, and nodes already moved earlier in the loop
          // stay moved.
          if (WspSrcUtil.getWspNodeType(vSrcNode.getSrcUri()) != IWspSrc.WspNodeType.item) throw new ScException("Only items can be moved to air : " + vSrcNode.getSrcUri());
          // Nodes whose URI is already an air URI are skipped and left unchanged in fSrcNodes.
          if (!WspSrcUtil.isAirUri(vSrcNode.getSrcUri())) {
            if (ScSecurity.isEnhancedSecurity()) checkPermForMoveToAir(vSrcNode);
            vSrcNode = vCollHandler.addEntry("air", vSrcNode, fParamOptions);
            fSrcNodes.set(i, vSrcNode);
          }
        }
        
      } else if (CDACTION_UpdateCidEndPoints.equals(vCdAction)) {
        findSrcs();
        if (fSrcNode != null) {
          if (ScSecurity.isEnhancedSecurity()) checkPermForUpdateCidEndPoints(fSrcNode);
          ICidEndPoints vCidEndPoints = fSrcNode.getAspect(ICidEndPoints.TYPE);
          if (vCidEndPoints != null) {
            // The mvcc from the options applies to the first end point; after each update the
            // aspect's current mvcc is used for the next, so the updates of one request chain on
            // each other.
            int vMvcc = ObjectConverter.getInt(fParamOptions.get("mvcc"));
            for(Map<String, Object> vEndPoint:(List<Map<String, Object>>)fParamOptions.get("endPoints")) {
              int vIdx = ObjectConverter.getInt(vEndPoint.get("idx"));
              String vManifestUrl = (String)vEndPoint.get("manifestUrl");
              // The cidProps value is passed on as a JSON string.
              String vProps = JsonSerializer.stringify(vEndPoint.get("cidProps"));
              vCidEndPoints.updateCidEndPoint(vIdx, vMvcc, vManifestUrl, vProps);
              vMvcc = vCidEndPoints.getMvcc();
            }
          }
        }

      } else {
        vResult = super.xExecuteDialog();
      }
    } catch (Exception e) {
      // No exception leaves this method; callers and the sender see failures only through getError
      // and getException.
      fException = e;
      fError = LogMgr.getMessage(e);
    }
    return vResult;
  }

  /**
   * Recherche de la ressource
   *
   * @throws Exception
   */
  protected void findSrcs() throws Exception {
    try {
      // The workspace code comes from getParam(), and the source workspace defaults to the same
      // object.
      fWorkspace = ((SvcWspBase) fService).getRepository(this).getWsp(getParam(), true);
      fWorkspaceFrom = fWorkspace;
    } catch (Exception e) {
      // Each failure in findSrcs records fError and returns early, leaving later fields as they
      // were, so the action branches test fSrcNode for null before using it.
      LogMgr.addMessage(e, "Fail to get workspace : " + getParam());
      fError = LogMgr.getMessage(e);
      return;
    }
    if (fWorkspace == null) {
      fError = new LogMsg("Workspace '" + getParam() + "' unknown.");
      return;
    }
    // Only CopyTo reads fromWspCd; MoveTo always works within one workspace.
    if (getCdAction().equals(CDACTION_CopyTo)) {
      String vWspCdFrom = fParamOptions != null ? (String) fParamOptions.get("fromWspCd") : null; // on va trouver le wsp from seulement pour l'action copyto
      if (vWspCdFrom != null) {
        try {
          fWorkspaceFrom = ((SvcWspBase) fService).getRepository(this).getWsp(vWspCdFrom, true);
        } catch (Exception e) {
          LogMgr.addMessage(e, "Fail to get workspace : " + vWspCdFrom);
          fError = LogMgr.getMessage(e);
          return;
        }
        if (fWorkspaceFrom == null) {
          fError = new LogMsg("Workspace '" + vWspCdFrom + "' unknown.");
          return;
        }
      }
    }
    if (fParamRefUri != null) {
      try {
        fSrcNode = SrcFeatureIds.findNodeByRefUri(fWorkspace.findNodeByUri(""), fParamRefUri);
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUri : " + fParamRefUri);
        fError = LogMgr.getMessage(e);
        return;
      }
    }
    if (fParamRefUris != null) {
      try {
        // Sources resolve against the source workspace root; when one fails, fSrcNodes keeps the
        // nodes resolved before it.
        ISrcNode vRootWsp = fWorkspaceFrom.findNodeByUri("");
        fSrcNodes = new ArrayList<>(fParamRefUris.size());
        for (String vRefUri : fParamRefUris) {
          fSrcNodes.add(SrcFeatureIds.findNodeByRefUri(vRootWsp, vRefUri));
        }
      } catch (Exception e) {
        LogMgr.addMessage(e, "Fail to get srcNode for refUris : " + Arrays.toString(fParamRefUris.toArray()));
        fError = LogMgr.getMessage(e);
      }
    }
  }
  
  protected void checkPermForGet() {
    // Reading is checked at workspace level, with no node.
    fWorkspace.checkPermission(SvcWspSrc_Perms.GetSrc, null);
  }

  protected void checkPermForUpdateFields(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.UpdateFields, pSrcNode);
  }
  
  protected void checkPermForUpdateCidEndPoints(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.UpdateCidEndPoints, pSrcNode);
  }
  
  protected void checkPermForSetRoles(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.SetSpecifiedRoles, pSrcNode);
  }

  /**
   * Both URIs must have the same parent, or a security error is thrown; a space node then needs
   * Rename_space, and any other node needs Rename_item.
   */
  protected void checkPermForRename(ISrcNode vSrc, ISrcNode vDst) {
    if (!SrcFeatureUris.extractParentFromUri(vSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(vDst.getSrcUri()))) {
      throw new ScSecurityError("Rename action must have same parent contexts");
    } else {
      if (WspSrcUtil.getWspNodeType(vSrc.getSrcUri()) == IWspSrc.WspNodeType.space) fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_space, vSrc);
      else fWorkspace.checkPermission(SvcWspSrc_Perms.Rename_item, vSrc);
    }
  }

  protected void checkPermForDuplicate(ISrcNode vSrc, ISrcNode vDst) {
    // Like rename, the copy must stay under the same parent before the Duplicate permission is
    // checked on the source.
    if (!SrcFeatureUris.extractParentFromUri(vSrc.getSrcUri()).equals(SrcFeatureUris.extractParentFromUri(vDst.getSrcUri()))) {
      throw new ScSecurityError("Duplicate action must have same parent contexts");
    } else {
      fWorkspace.checkPermission(SvcWspSrc_Perms.Duplicate, vSrc);
    }
  }

  protected void checkPermForPut(ISrcNode pSrcNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.PutSrc, pSrcNode);
  }

  protected void checkPermForDelete(ISrcNode pNode) {
    fWorkspace.checkPermission(SvcWspSrc_Perms.Delete, pNode);
  }

  protected void checkPermForCopy(ISrcNode pSrc, ISrcNode pDst) {
    // A same-workspace copy checks the CopyTo_from and CopyTo_to pair; across workspaces the
    // inter-workspace pair is checked, the source side on the source workspace.
    if (fWorkspaceFrom == fWorkspace) {
      fWorkspaceFrom.checkPermission(SvcWspSrc_Perms.CopyTo_from, pSrc);
      fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to, pDst);
    } else {
      fWorkspaceFrom.checkPermission(SvcWspSrc_Perms.CopyTo_from_interWsp, pSrc);
      fWorkspace.checkPermission(SvcWspSrc_Perms.CopyTo_to_interWsp, pDst);
    }
  }

  protected void checkPermForMove(ISrcNode pSrc, ISrcNode pDst) {
    // Both checks use fWorkspace, which for MoveTo is also the source workspace, because findSrcs
    // reads fromWspCd only for CopyTo.
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_to, pDst);
  }
  
  protected void checkPermForCreateAirItem() {
    fWorkspace.checkPermission(SvcWspSrc_Perms.CreateAirItem, null);
  }
  
  protected void checkPermForMoveToAir(ISrcNode pSrc) {
    // Moving to air needs MoveTo_from on the node plus the workspace-level MoveToAir permission.
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveTo_from, pSrc);
    fWorkspace.checkPermission(SvcWspSrc_Perms.MoveToAir, null);
  }

}
