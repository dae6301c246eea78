package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.fields.SrcFeatureFields;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.lifecycle.SrcFeatureLifeCycle;
import com.velvevo.src.feature.tasks.SrcFeatureTasks;

import eu.velvevo.commons.stream.bytes.IByteStream;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.xml.IFragmentSaxHandler;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.stateless.src.StatelessSrcNode;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueWsp;
import eu.velvevo.wspodb.wsp.src.OdbLiveWspSrcNode;
import eu.velvevo.wspodb.wsp.src.OdbWspSrcNodeAbstract;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Définition d'un atelier stocké en base : sa racine est un record du cluster "wsp" (extensions
 * scId = code et wsp = titre...), ses sources les records liés en arbre depuis elle. Les sous-classes
 * sont les ateliers en couche sur un autre (brouillon, dérivé).
 */
public class OdbWspDefinition implements IWspDefinition {

  /** Nombre d'entrées d'une transaction au-delà duquel une opération de masse valide et repart. */
  public static int sThresholdTransactionSizeOnMassiveOperations = 1000;

  /**
   * Identity of the workspace root record in the database.
   */
  protected ORID fWspRid;

  protected String fWspCode;

  protected OdbWspProvider fWspProvider;

  protected OdbLiveWspSrcNode fSrcRootContent;

  protected String fWspTitle;

  protected String fWspAliasCode;

  protected String fWspDesc;

  protected boolean fExtIt;

  protected boolean fAirIt;

  protected boolean fPublicWsp;

  /** Codes des ateliers qui dépendent de celui-ci (brouillons, dérivés). */
  protected List<String> fWspsToInform = Collections.emptyList();

  /**
   * Creates an empty definition; a caller using it must fill in the fields itself.
   */
  protected OdbWspDefinition() {
  }

  public OdbWspDefinition(OdbWspProvider pWspProvider, IValueSrcContentId<?> pValueSrcContent) {
    // The record id and the code are set before refreshWsp, because refreshWsp uses fWspCode as
    // the fallback title.
    fWspRid = pValueSrcContent.getMainRecord().getIdentity();
    fWspCode = pValueSrcContent.getScId().getScId();
    fWspProvider = pWspProvider;
    fSrcRootContent = new OdbLiveWspSrcNode(this);
    refreshWsp(pValueSrcContent);
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    // Ext and air flags are read only here, whereas refreshWsp also re-reads the public flag. A
    // later refresh therefore leaves ext and air unchanged.
    initExtIt(vWsp);
    initAirIt(vWsp);
  }

  @Override
  public String getWspCode() {
    return fWspCode;
  }

  @Override
  public String getWspTitle() {
    return fWspTitle;
  }

  @Override
  public boolean isIdAware() {
    return false;
  }

  public ORID getWspRid() {
    return fWspRid;
  }

  public OdbWspProvider getWspProvider() {
    return fWspProvider;
  }

  public IDbDriver getDbDriver() {
    return fWspProvider.getDbDriver();
  }

  public OdbWspSrcNodeAbstract getSrcRootContent() {
    return fSrcRootContent;
  }

  /**
   * @return la racine de l'atelier qui porte l'arborescence (celle de l'atelier maître pour un
   *         atelier en couche).
   */
  public ORID getWspMasterRid() {
    return fWspRid;
  }

  public String getWspMasterCode() {
    return fWspCode;
  }

  public boolean isExtIt() {
    return fExtIt;
  }

  public boolean isAirIt() {
    return fAirIt;
  }

  public boolean isPublicWsp() {
    return fPublicWsp;
  }

  public boolean isDrvInChain() {
    return false;
  }

  // Sources

  /**
   * @return le noeud de cet atelier pour la source pMasterSrc de l'atelier maître.
   */
  public StatelessSrcNode createStatelessSrcContentFromMaster(IValueSrcContent<?> pMasterSrc) {
    return new StatelessSrcNode(pMasterSrc, this);
  }

  /**
   * @return le noeud de cet atelier pour une de ses valeurs.
   */
  public StatelessSrcNode createStatelessSrcContentFromValue(IValueSrcContent<?> pValueSrc) {
    return new StatelessSrcNode(pValueSrc, this);
  }

  /**
   * @return l'identifiant du record que cet atelier écrit pour la source maître pMasterRid.
   */
  public ORID getOrCreateWritableRidFromMaster(ORID pMasterRid, IDatabase pDb) {
    // A plain workspace writes the master record itself, so the id is returned unchanged and no
    // record is created.
    return pMasterRid;
  }

  /**
   * @return le scId (identifiant du record physique) d'une source désignée par son identifiant
   *         public ; ici ce sont les mêmes.
   */
  public String getScIdFromPublicSrcId(String pPublicSrcId) {
    return pPublicSrcId;
  }

  /**
   * @return true si pDataKey (une constante) est un champ donné par les noeuds (fillField).
   */
  public boolean isFieldInStateless(String pDataKey) {
    // Keys are compared by identity, so pDataKey must be the constant itself. An equal string
    // built elsewhere gives false.
    return pDataKey == SrcFeatureFields.DATAKEY_MODIFICATIONUSER || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCSTATE || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCDT
        || pDataKey == SrcFeatureLifeCycle.DATAKEY_LCBY || pDataKey == SrcFeatureHistory.DATAKEY_SRCTRASHED || pDataKey == SrcFeatureTasks.DATAKEY_PENDING;
  }

  /**
   * @return les records des sources de l'atelier (sans sa racine).
   */
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspSrcIt(IRecordStruct<IValueSrcContent<?>> pWspRec) {
    return getWspMasterIt(pWspRec);
  }

  /**
   * @return les records de l'arborescence sous pWspRec, chaque dossier avant ses enfants.
   */
  @SuppressWarnings("unchecked")
  public Iterator<IRecordStruct<IValueSrcContent<?>>> getWspMasterIt(IRecordStruct<IValueSrcContent<?>> pWspRec) {
    // This is a depth-first walk using a stack of child iterators. The root itself is not
    // returned. With children A (child A1) and B, the order is A, A1, B.
    Deque<Iterator<IValueSrcContent<?>>> vStack = new ArrayDeque<>();
    vStack.push(pWspRec.getValue().getChildrenIterator());
    return new IteratorBufferedNextBase<IRecordStruct<IValueSrcContent<?>>>() {
      @Override
      public boolean hasNext() {
        // Exhausted iterators are popped until a next record is found or the stack is empty.
        while(fNext == null && !vStack.isEmpty()) {
          if(!vStack.peek().hasNext()) {
            vStack.pop();
          } else {
            IValueSrcContent<?> vSrc = vStack.peek().next();
            // The children of a record are pushed right after it is returned, so they come before
            // its next sibling.
            vStack.push(vSrc.getChildrenIterator());
            fNext = (IRecordStruct<IValueSrcContent<?>>) (IRecordStruct<?>) vSrc.getMainRecord();
          }
        }
        return fNext != null;
      }
    };
  }

  /**
   * Déplacement d'une source dans l'arborescence (celle du maître) : son record est détaché de son
   * parent et rangé sous le nom de pTo dans le parent de pTo ; les ateliers en couche suivent, leurs
   * records étant liés à ceux du maître.
   */
  public void dispatchSrcMoveIntraWsp(OdbWspSrcNodeAbstract pFrom, OdbWspSrcNodeAbstract pTo, boolean pAlsoInOwnWsp) {
    StatelessSrcNode vFrom = pFrom.getStateless();
    StatelessSrcNode vToParent = ((OdbWspSrcNodeAbstract) pTo.getNodeLnkParent()).getStateless();
    IValueSrcContent<?> vMoved = vFrom.getMasterValue();
    IDatabase vDb = vMoved.getDb();
    // Detach, rename and attach happen in one transaction, and any failure rolls all three back.
    vDb.begin();
    try {
      ((StatelessSrcNode) vFrom.getNodeLnkParent()).getMasterValue().detachChild(vMoved.getContentName());
      vDb.save(((StatelessSrcNode) vFrom.getNodeLnkParent()).getMasterValue().getMainRecord());
      vMoved.setContentName(pTo.getContentName());
      vDb.save(vMoved.getMainRecord());
      vToParent.getMasterValue().putChild(pTo.getContentName(), vMoved);
      vDb.save(vToParent.getMasterValue().getMainRecord());
    } catch(Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  // Propriétés de l'atelier

  public void refreshWsp(IValueSrcContent<?> pValueSrcContent) {
    ValueWsp vWsp = pValueSrcContent.getExtension(WspOdbTypes.WSP);
    // Falls back to the workspace code when there is no extension or the title is null or empty.
    fWspTitle = vWsp != null && vWsp.getTitle() != null && !vWsp.getTitle().isEmpty() ? vWsp.getTitle() : fWspCode;
    fWspAliasCode = vWsp != null ? vWsp.getAlias() : null;
    fWspDesc = vWsp != null ? vWsp.getDescription() : null;
    initPublicWsp(vWsp);
  }

  protected void initPublicWsp(ValueWsp pWsp) {
    fPublicWsp = pWsp != null && pWsp.isPublicWsp();
  }

  protected void initExtIt(ValueWsp pWsp) {
    fExtIt = pWsp != null && pWsp.isExtIt();
  }

  protected void initAirIt(ValueWsp pWsp) {
    fAirIt = pWsp != null && pWsp.isAirIt();
  }

  /**
   * @return un paramètre de l'atelier (code, title, alias, desc), null si inconnu.
   */
  public Object getWspParam(String pKeyParam) {
    switch(pKeyParam) {
      case "code":
        return fWspCode;
      case "title":
        return fWspTitle;
      case "alias":
        return fWspAliasCode;
      case "desc":
        return fWspDesc;
      default:
        return null;
    }
  }

  /**
   * Pose les paramètres pParams (title, alias, desc, wspMeta en XML, publicWsp, extIt, airIt) dans
   * la racine de l'atelier ; un paramètre absent est laissé tel quel.
   */
  protected void updateWspParams(IValueSrcContent<?> pWspValue, Map<String, Object> pParams) {
    ValueWsp vWsp = pWspValue.getOrCreateExtension(WspOdbTypes.WSP);
    // Text parameters are skipped when null, so they cannot be cleared this way.
    if(pParams.get("title") != null)
      vWsp.setTitle((String) pParams.get("title"));
    if(pParams.get("alias") != null)
      vWsp.setAlias((String) pParams.get("alias"));
    if(pParams.get("desc") != null)
      vWsp.setDescription((String) pParams.get("desc"));
    if(pParams.get("wspMeta") != null)
      vWsp.setWspMeta(pParams.get("wspMeta").toString().getBytes(StandardCharsets.UTF_8));
    // Each flag that is not given keeps its current bit, because setFlags rewrites all three.
    if(pParams.containsKey("publicWsp") || pParams.containsKey("extIt") || pParams.containsKey("airIt"))
      vWsp.setFlags(pParams.containsKey("extIt") ? Options.isTrue(pParams.get("extIt")) : vWsp.isExtIt(), pParams.containsKey("airIt") ? Options.isTrue(pParams.get("airIt")) : vWsp.isAirIt(), pParams.containsKey("publicWsp") ? Options.isTrue(pParams.get("publicWsp")) : vWsp.isPublicWsp());
  }

  /**
   * L'atelier parent (référence, maître) a changé ses propriétés : rien n'est hérité ici.
   */
  protected void onWspPropsParentUpdated(OdbWspDefinition pParentWsp, IValueSrcContentId<?> pValueSrcContent, boolean pDispatchEvent) {
  }

  public Element getWspProperties(Object... pOptions) {
    try {
      // Built in a fresh document and returned without being attached to it. The "title" attribute
      // is never null because of the fallback in refreshWsp.
      Element vResult = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("wsp");
      vResult.setAttribute("code", fWspCode);
      vResult.setAttribute("title", fWspTitle);
      if(fWspAliasCode != null)
        vResult.setAttribute("alias", fWspAliasCode);
      if(fWspDesc != null)
        vResult.setAttribute("desc", fWspDesc);
      if(fPublicWsp)
        vResult.setAttribute("publicWsp", "true");
      return vResult;
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Lit la méta de l'atelier avec pWspMetaHandler (rien s'il n'en a pas).
   */
  public void readWspMeta(IFragmentSaxHandler pWspMetaHandler) throws Exception {
    // The root record is loaded from the thread-local database on every call.
    readWspMeta(getDbDriver().getThreadLocalDatabase().loadValue(fWspRid), pWspMetaHandler);
  }

  protected void readWspMeta(IValueSrcContent<?> pWspValue, IFragmentSaxHandler pWspMetaHandler) throws Exception {
    ValueWsp vWsp = pWspValue.getExtension(WspOdbTypes.WSP);
    if(vWsp == null || vWsp.getWspMeta() == null)
      return;
    // The reader comes from a pool and is returned in finally, even when parsing throws.
    XMLReader vReader = PoolXmlReader.singleton().popXmlReader(false, false);
    try {
      pWspMetaHandler.initSaxHandlerForRoot(vReader);
      vReader.parse(new InputSource(new ByteArrayInputStream(vWsp.getWspMeta())));
    } finally {
      PoolXmlReader.singleton().freeXmlReader(vReader);
    }
  }

  /**
   * @return la méta de l'atelier telle qu'elle est stockée, null s'il n'en a pas.
   */
  public IByteStream readRawWspMeta() throws Exception {
    IValueSrcContent<?> vWsp = getDbDriver().getThreadLocalDatabase().loadValue(fWspRid);
    ValueWsp vValueWsp = vWsp.getExtension(WspOdbTypes.WSP);
    byte[] vMeta = vValueWsp != null ? vValueWsp.getWspMeta() : null;
    // The returned stream writes the stored bytes as they are; null when there is no meta.
    return vMeta != null ? pOut -> pOut.write(vMeta) : null;
  }

  // Dépendances

  /**
   * @return les ateliers dont celui-ci dépend (codes).
   */
  public List<Object> listDependencies() {
    return Collections.emptyList();
  }

  public List<String> getWspsToInform() {
    return fWspsToInform;
  }

  /**
   * Recalcule les ateliers à informer des changements de celui-ci (pValueSrcContent, sa racine) :
   * ses brouillons, puis ceux que donne xRefreshCacheWspDrvsToInform.
   */
  public void refreshCacheWspsToInform(IValueSrcContent<?> pValueSrcContent) {
    List<String> vNewCache = new ArrayList<>();
    ValueRevLinksNamed vDrfs = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRF_HASREF);
    if(vDrfs != null) {
      for(ILink vLink : vDrfs.getLinks()) {
        IValueSrcContentId<?> vDrf = vLink.getLinker().getValue();
        // Drafts with status -1 (deleted) and drafts without a scId are left out.
        if(vDrf.getContentStatus() != -1 && vDrf.getScId() != null)
          vNewCache.add(vDrf.getScId().getScId());
      }
    }
    // Drafts come first, then derived workspaces.
    xRefreshCacheWspDrvsToInform(pValueSrcContent, vNewCache);
    // The list is replaced as a whole and never changed in place here.
    fWspsToInform = vNewCache;
  }

  /**
   * Ajoute à pNewCache les ateliers dérivés de celui-ci.
   */
  protected void xRefreshCacheWspDrvsToInform(IValueSrcContent<?> pValueSrcContent, List<String> pNewCache) {
    ValueRevLinksNamed vDrvs = pValueSrcContent.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    if(vDrvs != null) {
      for(ILink vLink : vDrvs.getLinks()) {
        IValueSrcContentId<?> vDrv = vLink.getLinker().getValue();
        if(vDrv.getContentStatus() != -1 && vDrv.getScId() != null)
          pNewCache.add(vDrv.getScId().getScId());
      }
    }
  }

  /**
   * À la création ou la suppression de l'atelier, les ateliers dont il dépend recalculent ceux
   * qu'ils informent ; un atelier simple ne dépend d'aucun.
   */
  protected void callLinkedWspForRefreshCacheOnCreateOrDelete() {
  }

  // Suppression

  /**
   * @return la racine des générations de l'atelier ("/~gen").
   */
  @Override
  public ISrcNode getSrcRootGen() {
    // The first character of the URI is dropped: "/~gen" becomes the child name "~gen".
    return getSrcRootContent().findNodeChild(WspSrcUtil.GEN_URI.substring(1));
  }

  /**
   * Remplace la méta de l'atelier ; pWspDefProps (propriétés de son type) ne change rien ici.
   */
  @Override
  public void writeWspMeta(InputStream pWspMeta, Map<String, Object> pWspDefProps) throws Exception {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    // The root is loaded before the transaction begins.
    IRecordStruct<IValueSrcContent<?>> vWspRec = vDb.load(fWspRid);
    vDb.begin();
    try {
      // The whole stream is read and decoded as UTF-8. updateWspParams then encodes it back to
      // UTF-8 bytes.
      updateWspParams(vWspRec.getValue(), Map.of("wspMeta", new String(pWspMeta.readAllBytes(), StandardCharsets.UTF_8)));
      vDb.save(vWspRec);
    } catch(Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
  }

  /**
   * L'atelier passe au statut -1 (supprimé), ou, avec le paramètre deletePermanently, ses records
   * sont supprimés.
   */
  public void deleteWsp(Map<String, Object> pDeleteParams) throws Exception {
    IDatabase vDb = getDbDriver().getThreadLocalDatabase();
    IRecordStruct<IValueSrcContent<?>> vWspRec = vDb.load(fWspRid);
    vDb.begin();
    try {
      // Null parameters, or a false deletePermanently, give the soft delete: status -1 with the
      // record kept.
      if(pDeleteParams != null && Options.isTrue(pDeleteParams.get("deletePermanently"))) {
        // The sources are deleted before the root record.
        deletePermanentlySrcTree(vDb, vWspRec);
        vDb.delete(vWspRec);
      } else {
        vWspRec.getValue().setContentStatus(-1);
        vDb.save(vWspRec);
      }
    } catch(Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // The provider and linked workspaces are told only after a successful commit.
    fWspProvider.onWspDeleted(this);
    callLinkedWspForRefreshCacheOnCreateOrDelete();
  }

  /**
   * Supprime les records des sources, les plus profonds d'abord, en validant la transaction par
   * paquets.
   */
  protected void deletePermanentlySrcTree(IDatabase pDb, IRecordStruct<IValueSrcContent<?>> pWspRec) {
    List<IRecordStruct<IValueSrcContent<?>>> vRecords = new ArrayList<>();
    getWspSrcIt(pWspRec).forEachRemaining(vRecords::add);
    // Walking the pre-order list backwards deletes children before their parents.
    for(int i = vRecords.size() - 1; i >= 0; i--) {
      pDb.delete(vRecords.get(i));
      // Above the threshold (1000 by default), the batch is committed and a new transaction
      // begins. A later failure then rolls back only the current batch.
      if(((Collection<?>) pDb.getTransaction().getCurrentRecordEntries()).size() > sThresholdTransactionSizeOnMassiveOperations) {
        pDb.commit();
        pDb.begin();
      }
    }
  }

  // Export de la configuration

  /**
   * Écrit la déclaration de l'atelier, relue par le chargeur du provider :
   * &lt;wsp code="..." .../&gt;.
   */
  public void exportConfig(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    // Attributes must be written before writeEndOpenTag, and nested tags after it.
    pWriter.writeStartTag("wsp");
    pWriter.writeAttribute("code", fWspCode);
    exportConfigAttrParams(pWriter, pOptions);
    pWriter.writeEndOpenTag();
    exportConfigTagsParams(pWriter, pOptions);
    pWriter.writeCloseTag("wsp");
  }

  protected void exportConfigAttrParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
    pWriter.writeAttribute("title", fWspTitle);
    // Alias and description may be null and are passed to the writer as they are.
    pWriter.writeAttribute("alias", fWspAliasCode);
    pWriter.writeAttribute("desc", fWspDesc);
  }

  protected void exportConfigTagsParams(IXmlWriter pWriter, Map<String, Object> pOptions) throws Exception {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + fWspCode + "]";
  }

}
