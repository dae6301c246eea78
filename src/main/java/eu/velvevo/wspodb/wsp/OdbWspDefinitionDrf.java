/*
 * Defines a draft workspace layered over a reference workspace definition, fWspDefRef. The draft
 * keeps its own title, alias and description, and its own meta when it has one; otherwise it falls
 * back to the reference's meta. Master identity, chain status and the ext/air flags always come
 * from the reference. Draft source nodes are built by wrapping the reference's stateless nodes.
 * The draft's source records are found by walking the reference's records and following their
 * draft reverse links named by this draft's code, and moves and cache refreshes are forwarded to
 * the master or reference workspace.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drf.SrcFeatureDrf;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrf;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.wsp.src.OdbLiveWspSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class OdbWspDefinitionDrf extends OdbWspDefinition {

  /**
   * Attribute name under which getWspProperties publishes the reference workspace code.
   */
  public static final String  WSPPROPS_ATT_DRF_REF_WSP = "drfRefWsp";

  protected String            fDraftTitle;
  protected OdbWspDefinition  fWspDefRef;

  public OdbWspDefinitionDrf(OdbWspProvider pWspProvider, OdbWspDefinition pWspDefRef, ValueDrfSrcContent pValueSrcContent) {
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getScId().getScId();
    fWspProvider = pWspProvider;
    fWspDefRef = pWspDefRef;
    fSrcRootContent = new OdbLiveWspSrcNode(this);
    // Order matters: refreshWsp reads fWspDefRef, assigned above, to build the title, and
    // refreshWspFromRef then copies the reference flags.
    refreshWsp(pValueSrcContent);
    refreshWspFromRef(pWspDefRef);
  }

  @Override
  public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception{
    IValueSrcContent<?> vWsp = getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    // A draft without meta of its own falls back to the reference workspace's meta; the draft
    // record is loaded again on each call.
    if(vWsp.getExtension(WspOdbTypes.WSP).getWspMeta() == null) {
      fWspDefRef.readWspMeta(pWspMetaHandler);
    } else {
      readWspMeta(vWsp, pWspMetaHandler);
    }

  }

  @Override
  public IByteStream readRawWspMeta() throws Exception {
    IValueSrcContent<?> vWsp = getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    // Same fallback as readWspMeta, applied to the raw meta bytes.
    if(vWsp.getExtension(WspOdbTypes.WSP).getWspMeta() == null){
      return fWspDefRef.readRawWspMeta();
    } else {
      return super.readRawWspMeta();
    }
  }

  @Override
  public ORID getWspMasterRid() {
    return fWspDefRef.getWspMasterRid();
  }

  @Override
  public String getWspMasterCode() {
    return fWspDefRef.getWspMasterCode();
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pMasterSrc) {
    // Sources carrying a TASK extension become annotation nodes. Any other master source becomes a
    // draft node wrapping the reference workspace's node for that master.
    if ((pMasterSrc.getExtension(WspOdbTypes.TASK)) != null) {
      return new StatelessSrcAnnot(pMasterSrc, this);
    } else {
      return StatelessSrcNodeDrf.getDrfFromRef(fWspCode, this, fWspDefRef.createStatelessSrcContentFromMaster(pMasterSrc));
    }
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValueSrc) {
    // Draft content values are wrapped around the reference node built from the value's referenced
    // source; other values go through the base handling.
    if ((pValueSrc instanceof ValueDrfSrcContent)) {
      return StatelessSrcNodeDrf.getDrfFromValue((ValueDrfSrcContent) pValueSrc, this, fWspDefRef.createStatelessSrcContentFromValue(((ValueDrfSrcContent) pValueSrc).getSrcRef()));
    } else {
      return super.createStatelessSrcContentFromValue(pValueSrc);
    }
  }

  @Override
  public ORID getOrCreateWritableRidFromMaster(ORID pMasterRid, IDatabase pDb) {
    IValueSrcContent<?> vMaster = (IValueSrcContent<?>) pDb.loadValue(pMasterRid);
    // Builds the draft node for the master and asks for its physical id with true. It then returns
    // the identity of the main record of that node's writable value.
    StatelessSrcNodeId vStateless = StatelessSrcNodeDrf.getDrfFromRef(fWspCode, this, fWspDefRef.createStatelessSrcContentFromMaster(vMaster));
    vStateless.getPhysicScId(true);
    return vStateless.getWritableValue(false).getMainRecord().getIdentity();
  }

  @Override
  public String getScIdFromPublicSrcId(String pPublicSrcId) {
    // Looks the id up in this draft's own tree and returns the draft node's physical id. Unknown
    // ids, or nodes without a stateless aspect, fall back to the base lookup.
    ISrcNode vTarget = getSrcRootContent().findNodeById(pPublicSrcId);
    if (vTarget != null) {
      StatelessSrcNodeId vStateless = (StatelessSrcNodeId) vTarget.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
      if (vStateless != null) {
        return vStateless.getPhysicScId(true);
      }
    }
    return super.getScIdFromPublicSrcId(pPublicSrcId);
  }

  // Accès aux propriétés du workspace
  @Override
  public Element getWspProperties(final Object... pOptions) {
    final Element vResult = super.getWspProperties(pOptions);
    vResult.setAttribute(WSPPROPS_ATT_DRF_REF_WSP, fWspDefRef.getWspCode());
    vResult.setAttribute("draftTitle", fDraftTitle);
    return vResult;
  }

  @Override
  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    fDraftTitle = vWsp != null ? vWsp.getTitle() : null;
    // Example: reference title Docs and draft title v2 give "Docs [v2]". With no WSP extension the
    // draft title is null and concatenation yields "Docs [null]".
    fWspTitle = fWspDefRef.getWspTitle() + " [" + fDraftTitle + "]";
    fWspAliasCode = vWsp != null ? vWsp.getAlias() : null;
    fWspDesc = vWsp != null ? vWsp.getDescription() : null;
    initPublicWsp(vWsp);
  }

  @Override
  public Object getWspParam(String pKeyParam) {
    if (pKeyParam.equals("draftTitle")) return fDraftTitle;
    else if (pKeyParam.equals("wspRef")) return fWspDefRef.getWspCode();
    else return super.getWspParam(pKeyParam);
  }

  protected void refreshWspFromRef(OdbWspDefinition pWspDefRef) {
    // The ext and air flags are not taken from the draft's own record. They are copied from the
    // reference here, and again whenever the parent's properties change.
    fExtIt = pWspDefRef.isExtIt();
    fAirIt = pWspDefRef.isAirIt();
  }

  @Override
  protected void updateWspParams(IValueSrcContent<?> pWspValue, Map<String, Object> pParams) {
    ValueWsp vWsp = pWspValue.getOrCreateExtension(WspOdbTypes.WSP);
    // A missing draftTitle leaves the title unchanged, though the WSP extension is still created
    // if it was absent.
    String vDraftTitle = (String) pParams.get("draftTitle");
    if (vDraftTitle != null) vWsp.setTitle(vDraftTitle);
    super.updateWspParams(pWspValue, pParams);
  }

  @Override
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
    refreshWspFromRef(pParentWsp);
    super.onWspPropsParentUpdated(pParentWsp, pValueSrcContent, pDispatchEvent);
  }

  @Override
  public boolean isFieldInStateless(String pDataKey) {
    if (super.isFieldInStateless(pDataKey)) return true;
    // Draft state keys are also held in stateless nodes. The keys are compared with ==, by
    // reference, not by content.
    if (pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE) return true;
    if (pDataKey == SrcFeatureDrf.DATAKEY_DRF_STATE_FORCED) return true;
    return false;
  }

  public OdbWspDefinition getWspDefRef() {
    return fWspDefRef;
  }

  @Override
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // Deletes the draft's source records. Whenever the open transaction holds more entries than
    // sThresholdTransactionSizeOnMassiveOperations, it commits and begins a new one, so large
    // trees are removed in batches and batches already committed stay deleted if a later one
    // fails.
    Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspSrcIt(pWspRec);
    while (vIt.hasNext()) {
      pDb.delete(vIt.next());
      if (((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();
      }
    }
  }

  @Override
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(final IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // The draft record links to its reference record, and the reference's iterator over its own
    // source tree drives this one.
    final IRecordStruct<IValueSrcContent<?>> vRef = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) ((ValueDrfSrcContent) pWspRec.getValue()).getSrcRefLink().getLinked();
    final Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = fWspDefRef.getWspSrcIt(vRef);
    return new IteratorBufferedNextBase<IRecordStruct<IValueSrcContent<?>>>() {
      @Override
      public boolean hasNext() {
        if (fNext != null) return true;
        // Reference records with no draft link named by fWspCode are skipped. The iterator
        // therefore yields only sources that have a draft copy in this workspace, each given as
        // the linking record.
        while (fNext == null && vIt.hasNext()) {
          IRecordStruct<IValueSrcContent<?>> vNext = vIt.next();
          if (vNext != null) {
            ValueRevLinksNamed vDrfs = vNext.getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
            if (vDrfs != null) {
              ILink vLink = vDrfs.getFirstLinkByName(fWspCode);
              if (vLink != null) {
                fNext = vLink.getLinker();
              }
            }
          }
        }
        return fNext != null;
      }
    };
  }

  /**
   * A draft keeps no cache of derived workspaces to inform, so this does nothing.
   */
  @Override
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent, List<String> pNewCache) {
  }

  @Override
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
    // Refreshes the reference workspace's cache of workspaces to inform. It also refreshes the
    // live workspace registered under the reference code when that workspace's definition is a
    // different instance, so both copies stay in step.
    IRecordStruct<IValueSrcContent<?>> vWspRec = (IRecordStruct<IValueSrcContent<?>>) getDbDriver().getThreadLocalDatabase().load(fWspDefRef.getWspRid());
    fWspDefRef.refreshCacheWspsToInform(vWspRec.getValue());
    IHWorkspace vWsp = fWspProvider.getWspIfAvailable(fWspDefRef.getWspCode());
    if ((vWsp != null) && (vWsp.getWspDefinition() != fWspDefRef)) {
      ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspRec.getValue());
    }
  }

  @Override
  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    StringBuilder vSb = new StringBuilder(16);
    // The reference code is written as a ${code} placeholder rather than as a literal code;
    // draftTitle is written only when set.
    vSb.append("${").append(fWspDefRef.getWspCode()).append("}");
    pWriter.writeAttribute("wspRef", vSb);
    if (fDraftTitle != null) {
      pWriter.writeAttribute("draftTitle", fDraftTitle);
    }
  }

  @Override
  public boolean isDrvInChain() {
    return fWspDefRef.isDrvInChain();
  }

  // Dépendences
  @Override
  public List<Object> listDependencies() {
    // The reference definition is the only dependency.
    return Collections.<Object> singletonList(fWspDefRef);
  }

  // Délègue le déplacement au wsp maître, avec alsoInOwnWsp à true.
  @Override
  public void dispatchSrcMoveIntraWsp(OdbWspSrcNodeAbstract pFrom, OdbWspSrcNodeAbstract pTo, boolean pAlsoInOwnWsp) {
    // The master definition is looked up by code on each call, and the caller's pAlsoInOwnWsp
    // value is ignored.
    getWspProvider().getWspDefinition(getWspMasterCode()).dispatchSrcMoveIntraWsp(pFrom, pTo, true);
  }

}
