/*
 * Provides the tree of sources of a database-stored workspace as services see it, each node
 * wrapping a StatelessSrcNode that is resolved lazily. The root reloads its stateless node from
 * the workspace root record through the thread's database. A child looks its stateless node up by
 * name from its parent's and caches it in fStateless. Subclasses supply newChildNode, and every
 * child wrapper is linked to its parent with setNodeLnkParent. Reads and writes go to the
 * stateless node, while copy, move, trash, fields and CID endpoints are answered here; after a
 * removal or a move, fStateless is cleared so the next call resolves it again.
 */
package eu.velvevo.wspodb.wsp.src;

import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.history.IHistoryAspect;
import com.velvevo.src.feature.ids.SrcFeatureIds;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wsp.item.ICidEndPoints;
import eu.velvevo.wsp.item.IWspSrc;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueCidEndPoints;
import eu.velvevo.wspodb.wsp.OdbWspDefinition;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Une source d'un atelier stocké en base, telle que les services la voient : elle délègue au noeud
 * sans état de l'atelier (StatelessSrcNode), relu depuis la racine par la base du thread, et porte
 * les aspects propres à l'atelier (déplacement dans l'arborescence, corbeille, champs, points de
 * publication).
 */
public abstract class OdbWspSrcNodeAbstract extends SrcNodeLnkBase implements IWspSrc, ICopyMoveAspect, IHistoryAspect, IFieldsProviderAspect {

  protected final OdbWspDefinition fWspDef;

  /** Le noeud sans état, null pour la racine (relue à chaque fois) ou un noeud déplacé. */
  protected StatelessSrcNode fStateless;

  /**
   * Captured once at construction (empty for the root) and returned by getOriginalContentName, so
   * it does not follow later changes to the stateless node.
   */
  protected final String fName;

  protected OdbWspSrcNodeAbstract(OdbWspDefinition pWspDef, StatelessSrcNode pStateless) {
    fWspDef = pWspDef;
    fStateless = pStateless;
    fName = pStateless != null ? pStateless.getContentName() : "";
  }

  protected abstract OdbWspSrcNodeAbstract newChildNode(StatelessSrcNode pStateless);

  public OdbWspDefinition getWspDef() {
    return fWspDef;
  }

  /**
   * The root's stateless node is never cached: each call rebuilds it from the record freshly
   * loaded by the thread's database. A child resolves its node through the parent's getStateless
   * and keeps it until a copy or move sets fStateless back to null.
   */
  public StatelessSrcNode getStateless() {
    if(fStateless != null)
      return fStateless;
    if(fParent == null)
      return fWspDef.createStatelessSrcContentFromValue(fWspDef.getDbDriver().getThreadLocalDatabase().loadValue(fWspDef.getWspRid()));
    fStateless = (StatelessSrcNode) ((OdbWspSrcNodeAbstract) fParent).getStateless().findNodeChild(getContentName());
    return fStateless;
  }

  @Override
  public IHWorkspace getWorkspace() {
    // Null when the workspace is not loaded in the provider; this call never loads it.
    return fWspDef.getWspProvider().getWspIfAvailable(fWspDef.getWspCode());
  }

  /**
   * Le contenu stocké est celui du noeud lui-même.
   */
  @Override
  public ISrcNode getSubSrcNode() {
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    // These three aspects are implemented by this node itself.
    if(pDefinition == ICopyMoveAspect.TYPE || pDefinition == IHistoryAspect.TYPE || pDefinition == IFieldsProviderAspect.TYPE)
      return (T) this;
    // Uses the CID_ENDPOINTS extension stored on the value when there is one, otherwise a fresh
    // unattached value; either way it is initialised with the current stateless node.
    if(pDefinition == ICidEndPoints.TYPE) {
      StatelessSrcNode vStateless = getStateless();
      IValueSrcContent<?> vValue = vStateless.getWritableValue(false);
      ValueCidEndPoints vCid = vValue != null ? vValue.getExtension(WspOdbTypes.CID_ENDPOINTS) : null;
      return (T) (vCid != null ? vCid : WspOdbTypes.CID_ENDPOINTS.toValue(null, null)).initCidEndPoints(vStateless);
    }
    // Aspects the base class does not know are asked of the stateless node.
    T vAspect = super.getAspect(pDefinition);
    return vAspect != null ? vAspect : getStateless().getAspect(pDefinition);
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    // Only a single path level is accepted: for example "", "..", "a/b" and "a\b" are all
    // rejected.
    if(pChildName.isEmpty() || pChildName.equals(".") || pChildName.equals("..") || pChildName.indexOf('/') >= 0 || pChildName.indexOf('\\') >= 0)
      throw LogMgr.newException("Invalid source name : '%s'.", pChildName);
    return newChildNode((StatelessSrcNode) getStateless().findNodeChild(pChildName)).setNodeLnkParent(this);
  }

  @Override
  protected String getOriginalContentName() {
    return fName;
  }

  @Override
  public int getContentStatus() {
    return getStateless().getContentStatus();
  }

  @Override
  public long getContentSize() {
    return getStateless().getContentSize();
  }

  @Override
  public long getLastModif() {
    return getStateless().getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return getStateless().getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return getStateless().listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public List<ISrcNode> listChildrenNodes(List<ISrcNode> pListToAppend) {
    List<ISrcNode> vList = pListToAppend != null ? pListToAppend : new ArrayList<>();
    // New wrappers are built on every call; none are kept between calls.
    for(ISrcNode vChild : getStateless().listChildrenNodes(null))
      vList.add(newChildNode((StatelessSrcNode) vChild).setNodeLnkParent(this));
    return vList;
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    return getStateless().createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return getStateless().createAsFolder(pOptions);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return getStateless().newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    return getStateless().newOutputStream(pEnsureBuffered);
  }

  /**
   * @return la source de l'atelier dont le record maître a l'identifiant pSrcId, null si ce record
   *         n'est pas dans l'arborescence de l'atelier.
   */
  public ISrcNode findNodeById(String pSrcId) {
    // Rebuilds the source's URI by walking up from the record through the first "has child"
    // reverse link, prepending each name until the master root record is reached. For example,
    // record c under b under the root gives "/b/c". A malformed id or a failed load gives null,
    // and so does a chain that ends without reaching the root.
    ORID vMasterRoot = fWspDef.getWspMasterRid();
    StringBuilder vUri = new StringBuilder();
    IRecordStruct<IValueSrcContent<?>> vRecord;
    try {
      vRecord = fWspDef.getDbDriver().getThreadLocalDatabase().load(new ORecordId(pSrcId));
    } catch(IllegalArgumentException | ODatabaseException e) {
      return null;
    }
    while(vRecord != null && !vRecord.getIdentity().equals(vMasterRoot)) {
      vUri.insert(0, "/" + vRecord.getValue().getContentName());
      ValueRevLinksMUBsp<?> vParents = vRecord.getRevLinks(WspOdbTypes.REVLINKS_SRC_HASCHILD);
      ILink vParent = vParents != null ? vParents.getFirstLink() : null;
      vRecord = vParent != null ? vParent.getLinker() : null;
    }
    // A null record here means the walk ran out of parents, so the record is outside this tree.
    return vRecord != null ? SrcFeatureIds.findNodeByRefUri(fWspDef.getSrcRootContent(), vUri.toString()) : null;
  }

  // ICopyMoveAspect : la cible existante est d'abord soumise à pIfTargetExist, comme dans
  // SrcFeatureCopyMove.defaultCopy.

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    // A target that already exists is removed unless the merge is accepted and both have the same
    // status. For example, a file copied onto a folder (statuses differ) replaces it. The cache is
    // then cleared so getStateless finds the place again.
    checkNotInside(pFrom);
    int vStatus = getContentStatus();
    if(vStatus > 0 && (!pIfTargetExist.mergeInTarget(pFrom, this) || vStatus != pFrom.getContentStatus())) {
      getStateless().removeSrc();
      fStateless = null;
    }
    getStateless().copyFrom(pFrom, pIfTargetExist, pOptions);
  }

  /**
   * Dans un même atelier, le record de la source change de place (avec ses enfants, ses champs et
   * ses identifiants) ; deux dossiers se fusionnent enfant par enfant. Sinon, la source est copiée
   * puis supprimée.
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    checkNotInside(pFrom);
    // Falls back to the stateless move when the source is another kind of node or belongs to
    // another definition, or when this node is the root.
    if(!(pFrom instanceof OdbWspSrcNodeAbstract) || ((OdbWspSrcNodeAbstract) pFrom).fWspDef != fWspDef || fParent == null) {
      getStateless().moveFrom(pFrom, pIfTargetExist, pOptions);
      return;
    }
    OdbWspSrcNodeAbstract vFrom = (OdbWspSrcNodeAbstract) pFrom;
    int vStatus = vFrom.getContentStatus();
    if(vStatus <= 0)
      throw LogMgr.newException("Source to move not found : '%s'.", vFrom.getSrcUri());
    if(getContentStatus() > 0) {
      // Status 2 on both sides means two folders. Each child of the source is moved into the
      // same-named child of this node, and the emptied source is then removed.
      if(pIfTargetExist.mergeInTarget(vFrom, this) && vStatus == 2 && getContentStatus() == 2) {
        for(ISrcNode vChild : vFrom.listChildrenNodes(null))
          ((OdbWspSrcNodeAbstract) findNodeChild(vChild.getContentName())).moveFrom(vChild, pIfTargetExist);
        vFrom.getStateless().removeSrc();
        return;
      }
      // Any other existing target is removed to free the place for the moved record.
      getStateless().removeSrc();
    }
    if(fParent.getContentStatus() <= 0)
      fParent.createAsFolder();
    // The record changes place inside the workspace, so both nodes drop their cached stateless
    // node and look it up again.
    fWspDef.dispatchSrcMoveIntraWsp(vFrom, this, false);
    fStateless = null;
    vFrom.fStateless = null;
  }

  protected void checkNotInside(ISrcNode pFrom) {
    // Refuses a move or copy within the same definition when the target is the source or lies
    // under it, for example "/a" moved to "/a/b".
    if(pFrom instanceof OdbWspSrcNodeAbstract && ((OdbWspSrcNodeAbstract) pFrom).fWspDef == fWspDef
        && (pFrom.getSrcUri().equals(getSrcUri()) || SrcFeatureUris.isAncestor(pFrom.getSrcUri(), getSrcUri())))
      throw LogMgr.newException("Source '%s' can not be copied or moved into itself.", pFrom.getSrcUri());
  }

  // IHistoryAspect : la corbeille (les sources au statut -1 qui ne sont pas fantômes) ; pas de
  // versions passées en base.

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    // Trashed nodes come from the stateless tree and are wrapped as children of this node.
    List<StatelessSrcNode> vTrashed = new ArrayList<>();
    getStateless().getTrashedNodes(vTrashed);
    List<ISrcNode> vResult = new ArrayList<>();
    for(StatelessSrcNode vNode : vTrashed)
      vResult.add(newChildNode(vNode).setNodeLnkParent(this));
    return vResult;
  }

  @Override
  public List<ISrcNode> getHistoryNodes() {
    // No past versions are kept in the database, so the history is always a new empty list.
    return new ArrayList<>();
  }

  @Override
  public ISrcNode getTrashedNode(String pRefUri) throws Exception {
    // Linear search comparing the full source URI; a missing entry throws instead of returning
    // null.
    for(ISrcNode vNode : getTrashedNodes()) {
      if(vNode.getSrcUri().equals(pRefUri))
        return vNode;
    }
    throw LogMgr.newException("Source '%s' not found in the trash of '%s'.", pRefUri, getSrcUri());
  }

  @Override
  public ISrcNode getHistoryNode(String pRefUri) {
    throw LogMgr.newException("Version '%s' not found in the history of '%s'.", pRefUri, getSrcUri());
  }

  /**
   * La source reprend le statut qu'elle avait (fichier, dossier).
   */
  @Override
  public ISrcNode restoreNode() throws Exception {
    // The status to restore is the one the stateless node kept while the source was in the trash.
    StatelessSrcNode vStateless = checkTrashed();
    vStateless.getWritableValue(true).setContentStatus(vStateless.getContentStatusInTrash());
    vStateless.saveExtensions(false);
    return this;
  }

  @Override
  public void deletePermanentlyNode() throws Exception {
    checkTrashed().removeSrc();
  }

  /**
   * A source counts as trashed only if its value exists, has status -1 and is not a phantom node.
   */
  protected StatelessSrcNode checkTrashed() {
    StatelessSrcNode vStateless = getStateless();
    IValueSrcContent<?> vValue = vStateless.getWritableValue(false);
    if(vValue == null || vValue.getContentStatus() != -1 || vValue.isPhantomNode())
      throw LogMgr.newException("Source '%s' is not in the trash.", getSrcUri());
    return vStateless;
  }

  // IFieldsProviderAspect : les champs que donnent les noeuds sans état.

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    StatelessSrcNode vStateless = getStateless();
    pFieldsToCollect.startIterate();
    // Keys are pulled from the collector until it returns null. Only keys the definition marks as
    // stateless fields are filled here; the others are left unfilled.
    for(String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      vKey = vKey.intern();
      if(fWspDef.isFieldInStateless(vKey))
        vStateless.fillField(pFieldsToCollect, vKey);
    }
  }

}
