package eu.velvevo.wspfs;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.bdp.item.fs.WspSrcUtil;
import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.velvevo.src.feature.collections.ISrcCollectionHandler;
import com.velvevo.src.feature.copymove.ICopyMoveAspect;
import com.velvevo.src.feature.copymove.SrcFeatureCopyMove;
import com.velvevo.src.feature.fields.IFieldsProviderAspect;
import com.velvevo.src.feature.fields.IFieldsUpdaterAspect;
import com.velvevo.src.feature.history.IHistoryAspect;
import com.velvevo.src.feature.history.SrcFeatureHistory;
import com.velvevo.src.feature.refresh.IRefreshAspect;
import com.velvevo.src.feature.rights.IAccessRightsAspect;
import com.velvevo.src.feature.roles.IRolesSpecifier;
import com.velvevo.src.feature.roles.SrcFeatureRoles;
import com.velvevo.src.feature.streams.SrcFeatureStreams;
import com.velvevo.src.feature.uris.SrcFeatureUris;
import com.velvevo.src.helpers.lnk.ISrcNodeLnk;
import com.velvevo.src.helpers.lnk.SrcNodeLnkBase;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.agt.IAgtProvider;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.wsp.agt.AgtProviderWsp;
import eu.velvevo.wsp.item.ICidEndPoints;
import eu.velvevo.wsp.item.IWspSrc;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Stand-in for the workspace engine: a source of a file-system workspace ({@link FsWspDefinition}),
 * live, in the trash or a past version of a file. Deleting a live source puts it in the trash;
 * writing a file keeps its previous content as a past version. The root holds the air collection.
 * Writing a live source of an item whose type has a save module saves the item through it (but
 * within a copy); the generations ("/~gen") are written and deleted as plain files.
 */
public class FsWspSrcNode extends SrcNodeLnkBase implements IWspSrc, ICopyMoveAspect, IHistoryAspect, IFieldsProviderAspect, IFieldsUpdaterAspect,
    IRolesSpecifier, ICidEndPoints, ISrcCollectionHandler {

  public static final int LIVE = 0, TRASHED = 1, HISTORY = 2;

  public static final String HISTORY_SEGMENT = "/~history/";

  protected final FsWspDefinition fDef;
  protected final int fKind;
  protected final Path fPath;
  protected final String fName;
  protected final ISrcContent fContent;

  /** Set while a copy writes its files: they are not saved as items. */
  protected static final ThreadLocal<Boolean> sInCopy = new ThreadLocal<>();

  /** Meta being updated (fields, roles), written when the update ends. */
  protected Map<String, Object> fMetaEdit;

  public FsWspSrcNode(FsWspDefinition pDef, int pKind, Path pPath, String pName, String pUri) {
    fDef = pDef;
    fKind = pKind;
    fPath = pPath;
    fName = pName;
    fUri = pUri;
    fContent = PathMiniFactory.newContentFromNormalizedPath(pPath);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAspect(ISrcAspectDef<T> pDefinition) {
    if(pDefinition == ISrcCollectionHandler.TYPE)
      return fParent == null && fKind == LIVE && fUri.isEmpty() ? (T) this : null;
    if(pDefinition == ICopyMoveAspect.TYPE || pDefinition == IHistoryAspect.TYPE || pDefinition == IFieldsProviderAspect.TYPE
        || pDefinition == IFieldsUpdaterAspect.TYPE || pDefinition == SrcFeatureRoles.ROLESSPECIFIER_ASPECT || pDefinition == ICidEndPoints.TYPE)
      return (T) this;
    if(pDefinition == IWspSrc.WORKSPACE_ASPECT_TYPE)
      return (T) getWorkspace();
    if(pDefinition == IAgtProvider.AGTPROVIDER_ASPECT_TYPE)
      return (T) new AgtProviderWsp(this);
    if(pDefinition == SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE || pDefinition == IAccessRightsAspect.TYPE || pDefinition == IRefreshAspect.TYPE)
      return fContent.getAspect(pDefinition);
    return super.getAspect(pDefinition);
  }

  @Override
  protected ISrcNodeLnk findChild(String pChildName) {
    if(pChildName.isEmpty() || pChildName.equals(".") || pChildName.equals("..") || pChildName.indexOf('/') >= 0 || pChildName.indexOf('\\') >= 0)
      throw LogMgr.newException("Invalid source name : '%s'.", pChildName);
    boolean vArea = fKind == LIVE && fParent == null && fUri.isEmpty() && (pChildName.equals(WspSrcUtil.AIR_URI.substring(1)) || pChildName.equals(WspSrcUtil.GEN_URI.substring(1)));
    return new FsWspSrcNode(fDef, fKind, vArea ? fDef.getLivePath("/" + pChildName) : fPath.resolve(pChildName), pChildName, null).setNodeLnkParent(this);
  }

  @Override
  protected String getOriginalContentName() {
    return fName;
  }

  @Override
  public IHWorkspace getWorkspace() {
    return fDef.getWorkspace();
  }

  @Override
  public ISrcNode getSubSrcNode() {
    return this;
  }

  public Path getPath() {
    return fPath;
  }

  protected boolean isGen() {
    return fKind == LIVE && WspSrcUtil.isGenUri(getSrcUri());
  }

  @Override
  public int getContentStatus() {
    return fContent.getContentStatus();
  }

  @Override
  public long getContentSize() {
    return fContent.getContentSize();
  }

  @Override
  public long getLastModif() {
    return fContent.getLastModif();
  }

  @Override
  public long getTreeLastModif() {
    return fContent.getTreeLastModif();
  }

  @Override
  public List<String> listChildrenNames(List<String> pListToAppend, int pStatusChildren) {
    return fContent.listChildrenNames(pListToAppend, pStatusChildren);
  }

  @Override
  public boolean createAsFile(Object... pOptions) throws Exception {
    return fContent.createAsFile(pOptions);
  }

  @Override
  public boolean createAsFolder(Object... pOptions) throws Exception {
    return fContent.createAsFolder(pOptions);
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    return fContent.newInputStream(pEnsureBuffered);
  }

  @Override
  public OutputStream newOutputStream(boolean pEnsureBuffered) throws Exception {
    OutputStream vSave = fKind == LIVE && sInCopy.get() == null && !isGen() && getWorkspace() instanceof HWorkspaceFs ? ((HWorkspaceFs) getWorkspace()).newSaveStream(this) : null;
    return vSave != null ? vSave : newRawOutputStream(pEnsureBuffered);
  }

  /**
   * The content of a live file is first kept as a past version.
   */
  public OutputStream newRawOutputStream(boolean pEnsureBuffered) throws Exception {
    if(fKind == LIVE && getContentStatus() == 1 && !isGen()) {
      Path vDir = fDef.getKeyedPath(FsWspDefinition.AREA_HISTORY, getSrcUri());
      Files.createDirectories(vDir);
      long vId = System.currentTimeMillis();
      while(Files.exists(vDir.resolve(Long.toString(vId))))
        vId++;
      Files.copy(fPath, vDir.resolve(Long.toString(vId)));
    }
    return fContent.newOutputStream(pEnsureBuffered);
  }

  /**
   * A live source goes to the trash (replacing a source of the same uri trashed before); a source
   * of the trash or a past version is deleted.
   */
  @Override
  public boolean removeSrc() throws Exception {
    if(fKind != LIVE) {
      deletePermanentlyNode();
      return true;
    }
    if(getContentStatus() <= 0)
      return false;
    if(isGen()) {
      PathUtils.deletePath(fPath);
      return true;
    }
    if(fParent == null || getSrcUri().equals(WspSrcUtil.AIR_URI))
      throw LogMgr.newException("The root of workspace '%s' can not be deleted.", fDef.getWspCode());
    Path vTrash = fDef.getKeyedPath(FsWspDefinition.AREA_TRASH, getSrcUri());
    if(Files.exists(vTrash))
      PathUtils.deletePath(vTrash);
    Files.createDirectories(vTrash.getParent());
    Files.move(fPath, vTrash);
    return true;
  }

  // ICopyMoveAspect

  @Override
  public void copyFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    checkNotInside(pFrom);
    Boolean vInCopy = sInCopy.get();
    sInCopy.set(Boolean.TRUE);
    try {
      SrcFeatureCopyMove.defaultCopy(pFrom, this, pIfTargetExist, pOptions);
    } finally {
      sInCopy.set(vInCopy);
    }
  }

  /**
   * Within one workspace the files are moved with their fields, roles and past versions.
   */
  @Override
  public void moveFrom(ISrcNode pFrom, SrcFeatureCopyMove.IIfTargetExistBehavior pIfTargetExist, Object... pOptions) throws Exception {
    checkNotInside(pFrom);
    if(!(pFrom instanceof FsWspSrcNode) || ((FsWspSrcNode) pFrom).fDef != fDef || ((FsWspSrcNode) pFrom).fKind != LIVE || fKind != LIVE) {
      SrcFeatureCopyMove.defaultMove(pFrom, this, pIfTargetExist, pOptions);
      return;
    }
    FsWspSrcNode vFrom = (FsWspSrcNode) pFrom;
    int vStatus = vFrom.getContentStatus();
    if(vStatus <= 0)
      throw LogMgr.newException("Source to move not found : '%s'.", vFrom.getSrcUri());
    if(getContentStatus() > 0) {
      if(pIfTargetExist.mergeInTarget(vFrom, this) && vStatus == 2 && getContentStatus() == 2) {
        for(ISrcNode vChild : vFrom.listChildrenNodes(null))
          ((FsWspSrcNode) findNodeChild(vChild.getContentName())).moveFrom(vChild, pIfTargetExist);
        Files.delete(vFrom.fPath);
        return;
      }
      removeSrc();
    }
    Files.createDirectories(fPath.getParent());
    Files.move(vFrom.fPath, fPath);
    fDef.moveKeyed(FsWspDefinition.AREA_META, vFrom.getSrcUri(), getSrcUri());
    fDef.moveKeyed(FsWspDefinition.AREA_HISTORY, vFrom.getSrcUri(), getSrcUri());
  }

  protected void checkNotInside(ISrcNode pFrom) {
    if(pFrom instanceof FsWspSrcNode && ((FsWspSrcNode) pFrom).fDef == fDef
        && (pFrom.getSrcUri().equals(getSrcUri()) || SrcFeatureUris.isAncestor(pFrom.getSrcUri(), getSrcUri())))
      throw LogMgr.newException("Source '%s' can not be copied or moved into itself.", pFrom.getSrcUri());
  }

  // IHistoryAspect

  @Override
  public List<ISrcNode> getTrashedNodes() throws Exception {
    List<ISrcNode> vResult = new ArrayList<>();
    try(DirectoryStream<Path> vEntries = fDef.listArea(FsWspDefinition.AREA_TRASH)) {
      for(Path vEntry : vEntries) {
        String vUri = FsWspDefinition.getKeyUri(vEntry);
        if(SrcFeatureUris.isAncestor(getSrcUri(), vUri) && SrcFeatureUris.extractParentFromUri(vUri).equals(getSrcUri()))
          vResult.add(new FsWspSrcNode(fDef, TRASHED, vEntry, vUri.substring(vUri.lastIndexOf('/') + 1), vUri));
      }
    }
    vResult.sort((pA, pB) -> pA.getSrcUri().compareTo(pB.getSrcUri()));
    return vResult;
  }

  /**
   * @return the past versions, the latest first.
   */
  @Override
  public List<ISrcNode> getHistoryNodes() throws Exception {
    List<ISrcNode> vResult = new ArrayList<>();
    List<String> vIds = PathMiniFactory.newContentFromNormalizedPath(fDef.getKeyedPath(FsWspDefinition.AREA_HISTORY, getSrcUri())).listChildrenNames(new ArrayList<>(), 1);
    if(vIds != null) {
      vIds.sort((pA, pB) -> Long.compare(Long.parseLong(pB), Long.parseLong(pA)));
      for(String vId : vIds)
        vResult.add(getHistoryNode(getSrcUri() + HISTORY_SEGMENT + vId));
    }
    return vResult;
  }

  @Override
  public ISrcNode getTrashedNode(String pRefUri) throws Exception {
    Path vEntry = fDef.getKeyedPath(FsWspDefinition.AREA_TRASH, pRefUri);
    if(!SrcFeatureUris.isAncestor(getSrcUri(), pRefUri) || !SrcFeatureUris.extractParentFromUri(pRefUri).equals(getSrcUri()) || !Files.exists(vEntry))
      throw LogMgr.newException("Source '%s' not found in the trash of '%s'.", pRefUri, getSrcUri());
    return new FsWspSrcNode(fDef, TRASHED, vEntry, pRefUri.substring(pRefUri.lastIndexOf('/') + 1), pRefUri);
  }

  @Override
  public ISrcNode getHistoryNode(String pRefUri) throws Exception {
    String vId = pRefUri.substring(pRefUri.lastIndexOf('/') + 1);
    Path vEntry = fDef.getKeyedPath(FsWspDefinition.AREA_HISTORY, getSrcUri()).resolve(vId);
    if(!pRefUri.equals(getSrcUri() + HISTORY_SEGMENT + vId) || !Files.isRegularFile(vEntry))
      throw LogMgr.newException("Version '%s' not found in the history of '%s'.", pRefUri, getSrcUri());
    return new FsWspSrcNode(fDef, HISTORY, vEntry, vId, pRefUri);
  }

  /**
   * A trashed source goes back to its place, which must be free; a past version becomes the
   * content of its file.
   */
  @Override
  public ISrcNode restoreNode() throws Exception {
    if(fKind == TRASHED) {
      Path vLive = fDef.getLivePath(getSrcUri());
      if(Files.exists(vLive))
        throw LogMgr.newException("A source exists already at '%s'.", getSrcUri());
      Files.createDirectories(vLive.getParent());
      Files.move(fPath, vLive);
      return fDef.findNodeByUri(getSrcUri());
    }
    if(fKind == HISTORY) {
      ISrcNode vLive = fDef.findNodeByUri(getSrcUri().substring(0, getSrcUri().lastIndexOf(HISTORY_SEGMENT)));
      try(InputStream vIn = newInputStream(false)) {
        SrcFeatureStreams.writeFrom(vLive, vIn);
      }
      return vLive;
    }
    throw LogMgr.newException("Source '%s' is neither in the trash nor a past version.", getSrcUri());
  }

  /**
   * The fields and roles of a trashed source go with it, unless a live source has taken its uri.
   */
  @Override
  public void deletePermanentlyNode() throws Exception {
    if(fKind == LIVE)
      throw LogMgr.newException("Source '%s' is neither in the trash nor a past version.", getSrcUri());
    PathUtils.deletePath(fPath);
    if(fKind == TRASHED && !Files.exists(fDef.getLivePath(getSrcUri())))
      fDef.moveKeyed(FsWspDefinition.AREA_META, getSrcUri(), null);
  }

  // Fields and roles, kept in the meta of the uri

  @SuppressWarnings("unchecked")
  protected Map<String, Object> readMeta() throws Exception {
    Path vMeta = fDef.getKeyedPath(FsWspDefinition.AREA_META, getSrcUri());
    if(!Files.exists(vMeta))
      return new LinkedHashMap<>();
    return (Map<String, Object>) new JsonParser().parseValue(Files.readString(vMeta, StandardCharsets.UTF_8));
  }

  protected void writeMeta(Map<String, Object> pMeta) throws Exception {
    Path vMeta = fDef.getKeyedPath(FsWspDefinition.AREA_META, getSrcUri());
    pMeta.values().removeIf(pValue -> pValue instanceof Map<?, ?> && ((Map<?, ?>) pValue).isEmpty());
    if(pMeta.isEmpty()) {
      Files.deleteIfExists(vMeta);
    } else {
      Files.createDirectories(vMeta.getParent());
      Files.writeString(vMeta, JsonSerializer.stringify(pMeta), StandardCharsets.UTF_8);
    }
  }

  @SuppressWarnings("unchecked")
  protected Map<String, Object> getMetaPart(String pKey) {
    try {
      if(fMetaEdit == null)
        fMetaEdit = readMeta();
      return (Map<String, Object>) fMetaEdit.computeIfAbsent(pKey, pK -> new LinkedHashMap<>());
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Meta of '%s' unreadable.", getSrcUri());
    }
  }

  protected void saveMeta() {
    try {
      if(fMetaEdit != null)
        writeMeta(fMetaEdit);
      fMetaEdit = null;
    } catch(Exception e) {
      throw LogMgr.wrapMessage(e, "Meta of '%s' not saved.", getSrcUri());
    }
  }

  @Override
  public void fillFields(IDatasCollector pFieldsToCollect) throws Exception {
    Map<?, ?> vFields = (Map<?, ?>) readMeta().getOrDefault("fields", Map.of());
    pFieldsToCollect.startIterate();
    for(String vKey = pFieldsToCollect.nextUnfilledDataKey(); vKey != null; vKey = pFieldsToCollect.nextUnfilledDataKey()) {
      if(vKey.equals(SrcFeatureHistory.DATAKEY_SRCTRASHED))
        pFieldsToCollect.setData(vKey, fKind == TRASHED);
      else if(vKey.equals(SrcFeatureAlternateUrl.FIELD_filePath))
        pFieldsToCollect.setData(vKey, fPath.toString());
      else if(vFields.containsKey(vKey))
        pFieldsToCollect.setData(vKey, vFields.get(vKey));
    }
  }

  @Override
  public void startUpdateFields() throws Exception {
    fMetaEdit = readMeta();
  }

  /**
   * Outside startUpdateFields / endUpdateFields, the field is saved at once.
   */
  @Override
  public void updateField(String pDataKey, Object pValue) throws Exception {
    boolean vAlone = fMetaEdit == null;
    if(pValue == null)
      getMetaPart("fields").remove(pDataKey);
    else
      getMetaPart("fields").put(pDataKey, pValue);
    if(vAlone)
      saveMeta();
  }

  @Override
  public void endUpdateFields() throws Exception {
    saveMeta();
  }

  @SuppressWarnings("unchecked")
  protected Collection<String> getRoles(String pUser, String pKey) {
    Map<String, Object> vUser = (Map<String, Object>) getMetaPart("roles").get(pUser);
    return vUser != null ? (Collection<String>) vUser.get(pKey) : null;
  }

  @SuppressWarnings("unchecked")
  protected void setRoles(String pUser, String pKey, Collection<String> pRoles) {
    Map<String, Object> vUser = (Map<String, Object>) getMetaPart("roles").computeIfAbsent(pUser, pK -> new LinkedHashMap<>());
    if(pRoles == null || pRoles.isEmpty())
      vUser.remove(pKey);
    else
      vUser.put(pKey, new ArrayList<>(pRoles));
    if(vUser.isEmpty())
      getMetaPart("roles").remove(pUser);
  }

  @Override
  public Collection<String> getAllowedRoles(String pUser) {
    return getRoles(pUser, "allowedRoles");
  }

  @Override
  public Collection<String> getDeniedRoles(String pUser) {
    return getRoles(pUser, "deniedRoles");
  }

  @Override
  public Collection<String> getDeclaredUsers() {
    return new ArrayList<>(getMetaPart("roles").keySet());
  }

  @Override
  public void setAllowedRoles(String pUser, Collection<String> pRoles) {
    setRoles(pUser, "allowedRoles", pRoles);
  }

  @Override
  public void setDeniedRoles(String pUser, Collection<String> pRoles) {
    setRoles(pUser, "deniedRoles", pRoles);
  }

  @Override
  public void saveRolesSpecif() {
    saveMeta();
  }

  // ICidEndPoints: {"mvcc":n,"endPoints":[{"manifestUrl":...,"cidProps":...}]}

  @SuppressWarnings("unchecked")
  protected List<Map<String, Object>> getEndPoints() {
    return (List<Map<String, Object>>) getMetaPart("cidEndPoints").computeIfAbsent("endPoints", pK -> new ArrayList<>());
  }

  @Override
  public int countCidEndPoints() {
    return getEndPoints().size();
  }

  @Override
  public String getCidManifestUrl(int pIdx) {
    return (String) getEndPoints().get(pIdx).get("manifestUrl");
  }

  @Override
  public String getCidProperties(int pIdx) {
    return (String) getEndPoints().get(pIdx).get("cidProps");
  }

  @Override
  public int getMvcc() {
    Object vMvcc = getMetaPart("cidEndPoints").get("mvcc");
    return vMvcc != null ? ((Number) vMvcc).intValue() : 0;
  }

  /**
   * An outdated mvcc is accepted only as 0 on an empty list.
   */
  @Override
  public void updateCidEndPoint(int pIdx, int pCurrentMvcc, String pManifestUrl, String pProperties) throws ConcurrentModificationException {
    fMetaEdit = null;
    List<Map<String, Object>> vEndPoints = getEndPoints();
    int vMvcc = getMvcc();
    if(vMvcc != pCurrentMvcc && (pCurrentMvcc != 0 || !vEndPoints.isEmpty()))
      throw new ConcurrentModificationException("Outdated cidEndPoints mvcc : " + pCurrentMvcc + " != " + vMvcc);
    Map<String, Object> vEndPoint = new LinkedHashMap<>();
    vEndPoint.put("manifestUrl", pManifestUrl);
    vEndPoint.put("cidProps", pProperties != null ? pProperties : "");
    if(pIdx == vEndPoints.size())
      vEndPoints.add(vEndPoint);
    else if(pManifestUrl == null)
      vEndPoints.remove(pIdx);
    else
      vEndPoints.set(pIdx, vEndPoint);
    getMetaPart("cidEndPoints").put("mvcc", vMvcc + 1);
    if(vEndPoints.isEmpty())
      fMetaEdit.remove("cidEndPoints");
    saveMeta();
  }

  // ISrcCollectionHandler of the root: "air" (its entries) and "air~trash" (its trash)

  @Override
  public ISrcContent createEntry(String pCollection, InputStream pStream, Map<String, Object> pOptions) throws Exception {
    ISrcNode vEntry = newAirEntry(pCollection, pOptions != null ? (String) pOptions.get("name") : null);
    SrcFeatureStreams.writeFrom(vEntry, pStream);
    return vEntry;
  }

  @Override
  public ISrcNode addEntry(String pCollection, ISrcNode pNode, Map<String, Object> pOptions) throws Exception {
    ISrcNode vEntry = newAirEntry(pCollection, pNode.getContentName());
    SrcFeatureCopyMove.move(pNode, vEntry, SrcFeatureCopyMove.ITEB_FAIL_MOVE);
    return vEntry;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Iterator<ISrcContent> scanCollection(String pCollection) throws Exception {
    ISrcNode vAir = findNodeChild(WspSrcUtil.AIR_URI.substring(1));
    if(pCollection.equals("air"))
      return (Iterator) vAir.listChildrenNodes(null).iterator();
    if(pCollection.equals("air~trash"))
      return (Iterator) ((IHistoryAspect) vAir).getTrashedNodes().iterator();
    return null;
  }

  /**
   * @return a free entry of the air collection, named by a random id and the extension of pName.
   */
  protected ISrcNode newAirEntry(String pCollection, String pName) {
    if(!pCollection.equals("air"))
      throw LogMgr.newException("Collection '%s' unknown.", pCollection);
    String vExt = pName != null && pName.lastIndexOf('.') > 0 ? pName.substring(pName.lastIndexOf('.')) : "";
    ISrcNode vAir = findNodeChild(WspSrcUtil.AIR_URI.substring(1));
    ISrcNode vEntry;
    do {
      vEntry = vAir.findNodeChild(Long.toString(ThreadLocalRandom.current().nextLong(Long.MAX_VALUE), 36) + vExt);
    } while(vEntry.getContentStatus() > 0);
    return vEntry;
  }

}
