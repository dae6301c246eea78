/*
 * Defines a derived workspace, which is tied to one master workspace and one derivation axis, and
 * builds its stateless source nodes by deriving master content along that axis. The constructor
 * reads its own identity, the axis and the master from the stored derived content. It then runs
 * refreshWsp for title, alias, description and default find path, and refreshWspFromMaster for the
 * ext and air settings taken from the master. Source iteration walks the master's records and
 * follows reverse links named by the axis to reach the derived records. Editing the default source
 * find path, or creating or deleting the workspace, asks the master and each used workspace to
 * rebuild its cache of workspaces to inform. Deletion is refused while another derived workspace
 * that links here has a status other than -1.
 */
package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.drv.SrcFeatureDrv;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xon.XonSerializer;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.link.ValueRevLinksMUBsp;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.act.StatelessSrcAnnot;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeDrv;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNodeId;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvWsp;
import eu.velvevo.wspodb.wsp.src.OdbLiveWspSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class OdbWspDefinitionDrv extends OdbWspDefinition {

  /**
   * getWspProperties writes this attribute on the properties element; the config export writes the
   * master under the literal "wspMaster" instead.
   */
  public static final String    WSPPROPS_ATT_DRV_MASTER_WSP        = "drvMasterWsp";

  public static final String    WSPPROPS_ATT_DRV_AXIS              = "drvAxis";
  public static final String    WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH  = "drvDefaultSrcFindPath";

  /**
   * This is also the option key read by getWspProperties: "all" lists every derived workspace
   * linking here, and any other non-null value lists only those with content status >= 0.
   */
  public static final String    WSPPROPS_ATT_DRVWSPUSEDBY               = "drvWspUsedBy";

  /**
   * Assigned once, in the constructor; refreshWsp appends it to the master title and getWspSrcIt
   * matches it against named reverse links.
   */
  protected String              fDrvAxis;
  /**
   * Reloaded by refreshWsp from the DRV_WSP extension; when it is null, properties, export,
   * dependencies and create/delete notification skip their find-path steps.
   */
  protected String[]            fDefaultSrcFindPath;
  /**
   * Master rid and code are fixed at construction; neither refresh method updates them.
   */
  protected ORID                fMasterWspRid;
  protected String              fMasterWspCode;

  public OdbWspDefinitionDrv(OdbWspProvider pWspProvider, ValueDrvSrcContent pValueSrcContent) {
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getExtension(WspOdbTypes.SCID).getScId();
    fWspProvider = pWspProvider;

    // The axis must be assigned before refreshWsp runs, because refreshWsp builds fWspTitle from
    // it.
    fDrvAxis = pValueSrcContent.getDrvAxis();

    IValueSrcContentId<?> vValueMaster = pValueSrcContent.getMaster();
    fMasterWspRid = vValueMaster.getMainRecord().getIdentity();
    fMasterWspCode = vValueMaster.getScId().getScId();

    fSrcRootContent = new OdbLiveWspSrcNode(this);

    // refreshWsp covers the derived record's own fields, and refreshWspFromMaster then copies the
    // ext and air settings from the master's WSP extension.
    refreshWsp(pValueSrcContent);
    refreshWspFromMaster(vValueMaster);
  }

  @Override
  public ORID getWspMasterRid() {
    return fMasterWspRid;
  }

  @Override
  public String getWspMasterCode() {
    return fMasterWspCode;
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValueSrc) {
    // Derived content records follow the derivation path using the axis and the find path; any
    // other content type goes to the base conversion.
    if (pValueSrc instanceof ValueDrvSrcContent) {
      return StatelessSrcNodeDrv.getDrvFromValue((ValueDrvSrcContent) pValueSrc, this, fDrvAxis, fDefaultSrcFindPath);
    } else {
      return super.createStatelessSrcContentFromValue(pValueSrc);
    }
  }

  @Override
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pMasterSrc) {
    if(pMasterSrc.getExtension(WspOdbTypes.TASK) != null) {
      // Le master est un node wsp task => la source dérivée deviens une annotation            
      return new StatelessSrcAnnot(pMasterSrc, this);
    } else {
      // Any master content without a TASK extension is derived along fDrvAxis and resolved with
      // fDefaultSrcFindPath.
      return StatelessSrcNodeDrv.getDrvFromMaster(pMasterSrc, this, fDrvAxis, fDefaultSrcFindPath);
    }
    
  }

  @Override
  public ORID getOrCreateWritableRidFromMaster(ORID pMasterRid, IDatabase pDb) {
    // The master is loaded by rid and a derived stateless node is built from it. getPhysicScId is
    // called with true before the writable value is read with false, and the rid returned is that
    // writable value's main record.
    IValueSrcContent<?> vMaster = pDb.loadValue(pMasterRid);
    StatelessSrcNodeId vStateless = StatelessSrcNodeDrv.getDrvFromMaster(vMaster, this, fDrvAxis, fDefaultSrcFindPath);
    vStateless.getPhysicScId(true);
    return vStateless.getWritableValue(false).getMainRecord().getIdentity();
  }

  @SuppressWarnings("deprecation")
  @Override
  public String getScIdFromPublicSrcId(String pPublicSrcId) {
    // The public id is looked up in this workspace's live tree first, and its physical scId is
    // returned when the node has a stateless aspect. The base lookup is used when the node is
    // missing or has no such aspect.
    ISrcNode vTarget = getSrcRootContent().findNodeById(pPublicSrcId);
    if (vTarget != null) {
      StatelessSrcNodeId vStateless = (StatelessSrcNodeId) vTarget.getAspect(StatelessSrcNode.STATELESSSRCNODE_ASPECT_TYPE);
      if (vStateless != null) {
        return vStateless.getPhysicScId(true);
      }
    }
    return super.getScIdFromPublicSrcId(pPublicSrcId);
  }

  @Override
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {

    IRecordStruct<IValueSrcContent<?>> vWspRec = getDbDriver().getThreadLocalDatabase().load(fWspRid);
    // DRV_DEFAULTSRC reverse links come from derived workspaces whose stored default find list
    // includes this one. Any single linker with a status other than -1 aborts the delete before
    // the base deletion runs.
    IValueRevLinks<?> vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);

    if (vRevLinks != null) {
      for (ILink vLink : vRevLinks.getLinks()) {
        IRecordStruct<IValueSrcContent<?>> vRec = vLink.getLinker();
        if (vRec.getValue().getContentStatus() != -1) {
          throw new ScException("Delete this wsp is not allowed : this wsp is used by an other derivated wsp.");
        }
      }
    }
    super.deleteWsp(pDeleteParams);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getWspParam(String pKeyParam) {
    // Only the axis and the "wspMaster" key are answered here, the latter with the master code;
    // every other key goes to the base.
    if (pKeyParam.equals(WSPPROPS_ATT_DRV_AXIS)) {
      return fDrvAxis;
    } else if (pKeyParam.equals("wspMaster")) {
      return fMasterWspCode;
    } else {
      return super.getWspParam(pKeyParam);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void updateWspParams(IValueSrcContent<?> pWspValue, Map<String, Object> pParams) {

    // The list is read under the same literal as WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH; if it is
    // absent, the stored find-workspace list is set to null.
    List<String> vDrvDefaultSrcFindPath = (List<String>) pParams.get("drvDefaultSrcFindPath");

    ValueDrvWsp vDrvWsp = pWspValue.getOrCreateExtension(WspOdbTypes.DRV_WSP);
    List<IValueLink> vOldDefaultSrcFindWsps = vDrvWsp.getDefaultSrcFindWsps();
    // Holds the records linked before the update. Each new record found here is removed as
    // unchanged, each new record not found is refreshed as newly used, and whatever is left is
    // refreshed as no longer used. Example: old {A,B} and new {B,C} refreshes C and then A, and
    // leaves B alone.
    HashSet<IRecordStruct<IValueSrcContent<?>>> vWspChanges = null;

    if (vOldDefaultSrcFindWsps != null) {
      vWspChanges = new HashSet<IRecordStruct<IValueSrcContent<?>>>();
      for (IValueLink vLink : vOldDefaultSrcFindWsps) {
        vWspChanges.add(vLink.getLinked());
      }
    }

    List<IValueSrcContent<?>> vNewDefaultSrcFindWsps = null;
    if (vDrvDefaultSrcFindPath != null) {
      vNewDefaultSrcFindWsps = OdbWspProvider.findDrvDefaultSrcFindWsps(getMasterWsp(pWspValue.getMainRecord().getDb()), vDrvDefaultSrcFindPath);
    }
    // The new links are stored in the extension before the base parameter update runs.
    vDrvWsp.setDefaultSrcFindWsps(vNewDefaultSrcFindWsps);

    super.updateWspParams(pWspValue, pParams);

    if (vNewDefaultSrcFindWsps != null) {
      for (IValueSrcContent<?> vWspUsed : vNewDefaultSrcFindWsps) {
        // A null set means there were no old links, so every new workspace counts as added.
        if (vWspChanges == null || !vWspChanges.remove(vWspUsed.getMainRecord())) {
          // Only workspaces the provider already has available are asked to refresh; any others
          // are skipped.
          IHWorkspace vWsp = fWspProvider.getWspIfAvailable(vWspUsed.getExtension(WspOdbTypes.SCID).getScId());
          if (vWsp != null) {
            ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspUsed);
          }
        }
      }
    }
    if (vWspChanges != null) {
      for (IRecordStruct<IValueSrcContent<?>> vWspNotUsed : vWspChanges) {
        IHWorkspace vWsp = fWspProvider.getWspIfAvailable(vWspNotUsed.getValue().getExtension(WspOdbTypes.SCID).getScId());
        if (vWsp != null) {
          ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspNotUsed.getValue());
        }
      }
    }

  }

  protected IValueSrcContent<?> getMasterWsp(IDatabase pDb) {
    return pDb.loadValue(fMasterWspRid);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Element getWspProperties(Object... pOptions) {
    // The axis and master code are added on top of the base properties.
    Element vResult = super.getWspProperties(pOptions);
    vResult.setAttribute(WSPPROPS_ATT_DRV_AXIS, fDrvAxis);
    vResult.setAttribute(WSPPROPS_ATT_DRV_MASTER_WSP, fMasterWspCode);
    String vWspDrvUsedBy = (String) Options.get(pOptions, WSPPROPS_ATT_DRVWSPUSEDBY);
    if(vWspDrvUsedBy != null) {
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      IRecordStruct<IValueSrcContent<?>> vWspRec = getDbDriver().getThreadLocalDatabase().load(fWspRid);
      IValueRevLinks<?> vRevLinks = vWspRec.getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
      if (vRevLinks != null) {
        for (ILink vLink : vRevLinks.getLinks()) {
          ValueDrvSrcContent vWspDrv = vLink.getLinker().getValue();
          // Axes are joined with a trailing space that is cut after the loop, so axes "fr" and
          // "en" give "fr " + "en " and then "fr en". Without matches the attribute is not set.
          if (vWspDrvUsedBy.equals("all") || vWspDrv.getContentStatus() >= 0) {
            vSb.append(vWspDrv.getDrvAxis()).append(' ');
          }
        }
      }
      if (vSb.length() > 0) {
        vSb.setLength(vSb.length() - 1);
        vResult.setAttribute(WSPPROPS_ATT_DRVWSPUSEDBY, PoolBuffers.getStringAndFreeStringBuilder(vSb));
      }
    }
    // The loop stops one element early and the last element is appended without a separator, so
    // ["a","b","c"] becomes "a b c"; an empty array writes nothing.
    if(fDefaultSrcFindPath != null && fDefaultSrcFindPath.length > 0) {
      StringBuilder vSb = PoolBuffers.popStringBuilder();
      for(int i=0, l = fDefaultSrcFindPath.length-1; i<l; i++) {
        vSb.append(fDefaultSrcFindPath[i]);
        vSb.append(' ');
      }            
      vSb.append(fDefaultSrcFindPath[fDefaultSrcFindPath.length-1]);                  
      vResult.setAttribute(WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH, PoolBuffers.getStringAndFreeStringBuilder(vSb));
    }        
    return vResult;
  }

  @Override
  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {

    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    // The title is the master title + " - " + axis, or the axis alone when the master has no WSP
    // extension. Alias and description come from the derived record's own WSP extension and are
    // null without it.
    ValueWsp vMasterWsp = ((ValueDrvSrcContent) pValueSrcContent).getMaster().getExtension(WspOdbTypes.WSP);

    fWspTitle = vMasterWsp != null ? vMasterWsp.getTitle() + " - " + fDrvAxis : fDrvAxis;
    fWspAliasCode = vWsp != null ? vWsp.getAlias() : null;
    fWspDesc = vWsp != null ? vWsp.getDescription() : null;

    // The DRV_WSP extension is dereferenced with no null check, so this step expects it to be
    // present.
    fDefaultSrcFindPath =  pValueSrcContent.getExtension(WspOdbTypes.DRV_WSP).getDefaultSrcFindPath();

    initPublicWsp(vWsp);
  }

  protected void refreshWspFromMaster(IValueSrcContentId<?> pValueMaster) {
    // Only the ext and air settings come from the master. This runs at construction and again
    // whenever the parent workspace's properties change.
    ValueWsp vValueWspMatser = pValueMaster.getExtension(WspOdbTypes.WSP);
    initExtIt(vValueWspMatser);
    initAirIt(vValueWspMatser);
  }

  @Override
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
    // The master settings are reapplied before the base handler runs.
    refreshWspFromMaster(pValueSrcContent);
    super.onWspPropsParentUpdated(pParentWsp, pValueSrcContent, pDispatchEvent);
  }

  @Override
  public boolean isFieldInStateless(String pDataKey) {
    if (super.isFieldInStateless(pDataKey)) {
      return true;
    }
    // Three derivation feature keys are added to the base set. They are compared with ==, so only
    // the very String instances from SrcFeatureDrv match, not equal copies.
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE) {
      return true;
    }
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_STATE_FORCED) {
      return true;
    }
    if (pDataKey == SrcFeatureDrv.DATAKEY_DRV_AXISDEFAULTCONTENT) {
      return true;
    }
    return false;
  }

  @Override
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // Each derived source record is deleted in turn. Once the transaction holds more entries than
    // sThresholdTransactionSizeOnMassiveOperations, it is committed and a new one begun, so a
    // failure midway leaves earlier batches already deleted.
    Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspSrcIt(pWspRec);
    while (vIt.hasNext()) {
      pDb.delete(vIt.next());
      if (((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();
      }
    }
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(final IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // La wsp dérivée n'est propriétaire d'aucun contenu (pas de rid phys) il faut donc descendre jusqu'à la racine      
    IValueSrcContent<?> vMaster = ((ValueDrvSrcContent) pWspRec.getValue()).getMaster();
    // The walk starts from the master's main record; each master record yields at most one derived
    // record, the linker of the first HASMASTER reverse link named fDrvAxis.
    final Iterator<IRecordStruct<IValueSrcContent<?>>> vIt = getWspMasterIt((IRecordStruct<IValueSrcContent<?>>) (IRecordStruct) vMaster.getMainRecord());

    return new IteratorBufferedNextBase() {
      @Override
      public boolean hasNext() {
        // A buffered fNext is reported again without advancing, so calling hasNext repeatedly does
        // not skip elements.
        if (fNext != null) {
          return true;
        }
        // Null master entries and master records with no link for this axis are skipped; the loop
        // ends at the first match or when the master iterator runs out.
        while (fNext == null && vIt.hasNext()) {
          IRecordStruct<IValueSrcContent<?>> vNext = vIt.next();
          if(vNext != null) {
            ValueRevLinksNamed vDrvs = vNext.getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
            if (vDrvs != null) {
              ILink vLink = vDrvs.getFirstLinkByName(fDrvAxis);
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

  @Override
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent, List<String> pNewCache) {
    // Ajouter les drvs enfants comme informer
    ValueRevLinksMUBsp<?> vRevLinksDrv = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_DEFAULTSRC);
    if (vRevLinksDrv != null) {
      for (ILink vLink : vRevLinksDrv.getLinks()) {
        try {
          IValueSrcContent<?> vDrv = vLink.getLinker().getValue();
          if (vDrv.getContentStatus() != -1) {
            pNewCache.add(vDrv.getExtension(WspOdbTypes.SCID).getScId());
          }
        } catch (Exception e) {
          LogMgr.publishException(e);
        }
      }
    }
  }

  @Override
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
    // Tester si une wsp est dérivée d'elle         
    // elle doit se faire informer lors de la création
    // elle doit se faire informer lors de la suppression    
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    // The master's cache is rebuilt only if the provider has it available, using the master value
    // loaded from the stored rid.
    IHWorkspace vWsp = fWspProvider.getWspIfAvailable(fMasterWspCode);
    if (vWsp != null) {
      IRecordStruct<IValueSrcContent<?>> vWspRec = vDb.load(fMasterWspRid);
      ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspRec.getValue());
    }

    // Tester si la wsp est utilisée par une DRV (masterWsp)
    // elle doit se faire informer lors de la création
    // elle doit se faire informer lors de la suppression    
    if(fDefaultSrcFindPath != null) {
      ValueDrvSrcContent vSrcWsp = vDb.loadValue(fWspRid);
      ValueDrvWsp vDrvWsp = vSrcWsp.getExtension(WspOdbTypes.DRV_WSP);

      // The workspaces notified come from the stored link list, not from the axis strings in
      // fDefaultSrcFindPath; the strings only decide whether this step runs.
      ValueList<IValueLink> vListDrvUsed = vDrvWsp.getDefaultSrcFindWsps();
      if (vListDrvUsed != null) {
        for (IValueLink vValueLink : vListDrvUsed) {
          IRecordStruct<IValueSrcContent<?>> vWspUsed = vValueLink.getLinked();
          vWsp = fWspProvider.getWspIfAvailable(vWspUsed.getValue().getExtension(WspOdbTypes.SCID).getScId());
          if (vWsp != null) {
            ((OdbWspDefinition) vWsp.getWspDefinition()).refreshCacheWspsToInform(vWspUsed.getValue());
          }
        }
      }
    }
  }

  @Override
  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    StringBuilder vSb = new StringBuilder(16);
    // The master is written as a placeholder wrapped in "${" and "}", so master code "main" is
    // exported as "${main}".
    vSb.append("${").append(fMasterWspCode).append("}");
    pWriter.writeAttribute("wspMaster", vSb);
    pWriter.writeAttribute(WSPPROPS_ATT_DRV_AXIS, fDrvAxis);
  }

  @Override
  protected void exportConfigTagsParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    // The find path is exported as an XON array under drvDefaultSrcFindPath and left out entirely
    // when null; an empty array exports as an empty array.
    if (fDefaultSrcFindPath != null) {
      XonSerializer vXon = new XonSerializer(pWriter);
      vXon.key(WSPPROPS_ATT_DRV_DEFAULTSRCFINDPATH).startArray();
      for (String vAxis : fDefaultSrcFindPath) {
        vXon.valString(vAxis);
      }
      vXon.endArray();
    }
  }

  @Override
  public boolean isDrvInChain() {
    // Every instance of this class reports itself as part of a derivation chain.
    return true;
  }

  @Override
  public List<Object> listDependencies() {
    // With no find path, the master code is the only dependency. Otherwise the master comes first,
    // followed by the scIds of the stored linked find workspaces in list order, with null links
    // skipped.
    if(fDefaultSrcFindPath == null) {
      return Collections.<Object>singletonList(fMasterWspCode);
    }
    List<Object> vResult = new ArrayList<Object>(fDefaultSrcFindPath.length+1);
    vResult.add(fMasterWspCode);
    IValueSrcContent<?> vWspSrc = (IValueSrcContent<?>) getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    ValueList<IValueLink> vList = vWspSrc.getExtension(WspOdbTypes.DRV_WSP).getDefaultSrcFindWsps();
    if(vList != null) {
      for(int i=0; i<vList.size(); i++) {
        IRecordStruct<ValueDrvSrcContent> vWspDrv = vList.get(i).getLinked();
        if(vWspDrv != null) {
          vResult.add(vWspDrv.getValue().getScId().getScId());
          }
      }
    }
    return vResult;    
  }

  @Override
  public void dispatchSrcMoveIntraWsp(OdbWspSrcNodeAbstract pFrom, OdbWspSrcNodeAbstract pTo, boolean pAlsoInOwnWsp) {
    // Nothing is done here: the move is passed to the master's definition with pAlsoInOwnWsp
    // forced to true, whatever value was given.
    getWspProvider().getWspDefinition(getWspMasterCode()).dispatchSrcMoveIntraWsp(pFrom, pTo, true);
  }

}
