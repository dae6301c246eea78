package eu.velvevo.wspodb.wsp;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.storage.OStorage;
import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.odb.HWorkspaceOdb;
import com.velvevo.src.feature.roles.IRolesExtPoints;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.security.IPermission;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.link.named.ValueRevLinksNamed;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.wsp.provider.IWspDefinition;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;
import eu.velvevo.wspodb.struct.lib.drf.ValueDrfSrcContent;
import eu.velvevo.wspodb.struct.lib.drv.ValueDrvSrcContent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Les ateliers stockés dans une base : un record racine par atelier dans le cluster "wsp", retrouvé
 * par son code. Un atelier déclaré (declareWsp) est créé au démarrage s'il n'existe pas. Un atelier
 * de paramètre wspRef est un brouillon de cet atelier, un atelier de paramètres wspMaster et drvAxis
 * un atelier dérivé. Les permissions accordées ou refusées à des rôles (declarePermission) sont ses
 * points d'extension.
 */
public class OdbWspProvider implements IWspProvider, IRolesExtPoints {

  public static final String CLUSTER_WSP = "wsp";

  protected IDbDriver fDbDriver;

  /** Racines des ateliers existants (statut différent de -1), par code. */
  protected final Map<String, ORID> fWspRids = new ConcurrentHashMap<>();

  protected final Map<String, OdbWspDefinition> fDefs = new ConcurrentHashMap<>();

  protected final Map<String, IHWorkspace> fWsps = new ConcurrentHashMap<>();

  protected final List<Map<String, Object>> fDeclaredWsps = new ArrayList<>();

  /** Code de permission -> {rôles qui l'ont, rôles qui ne l'ont pas}. */
  protected final Map<String, Collection<String>[]> fPermissions = new ConcurrentHashMap<>();

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  /**
   * @param pParams code et paramètres de l'atelier à créer au démarrage s'il n'existe pas.
   */
  public void declareWsp(Map<String, Object> pParams) {
    fDeclaredWsps.add(pParams);
  }

  @SuppressWarnings("unchecked")
  public void declarePermission(String pCode, Collection<String> pAllowedRoles, Collection<String> pDeniedRoles) {
    fPermissions.put(pCode, new Collection[] {pAllowedRoles, pDeniedRoles});
  }

  /**
   * Lit les ateliers de la base (créant leur cluster pour une nouvelle base), puis crée les ateliers
   * déclarés absents.
   */
  public synchronized void initProvider() throws Exception {
    fDbDriver.openThreadLocalDatabase();
    try {
      IDatabase vDb = fDbDriver.getThreadLocalDatabase();
      // A new base has no "wsp" cluster yet; it is added before loadWspRids browses it.
      if(vDb.getClusterIdByName(CLUSTER_WSP) < 0)
        vDb.addCluster(CLUSTER_WSP, OStorage.CLUSTER_TYPE.PHYSICAL);
      loadWspRids();
      for(Map<String, Object> vParams : fDeclaredWsps) {
        // A declared workspace is created only when its code is absent, so restarting with the
        // same declarations leaves existing workspaces untouched.
        if(!fWspRids.containsKey(vParams.get("code")))
          createWsp(vParams);
      }
    } finally {
      fDbDriver.closeThreadLocalDatabase();
    }
  }

  /**
   * Relit les racines des ateliers ; les définitions des ateliers disparus sont oubliées.
   */
  protected void loadWspRids() {
    // Built aside and then merged, so the shared maps never appear empty during a reload.
    Map<String, ORID> vRids = new TreeMap<>();
    for(Object vRecord : fDbDriver.getThreadLocalDatabase().browseCluster(CLUSTER_WSP)) {
      IValueSrcContentId<?> vWsp = vRecord instanceof IRecordStruct ? ((IRecordStruct<?>) vRecord).getValue() : null;
      // Records that are trashed (status -1), have no code extension or are not record structs are
      // not workspace roots.
      if(vWsp != null && vWsp.getContentStatus() != -1 && vWsp.getScId() != null)
        vRids.put(vWsp.getScId().getScId(), vWsp.getMainRecord().getIdentity());
    }
    // Codes that vanished are dropped from every cache, while the definitions and loaded
    // workspaces of the remaining codes are kept.
    fWspRids.keySet().retainAll(vRids.keySet());
    fWspRids.putAll(vRids);
    fDefs.keySet().retainAll(vRids.keySet());
    fWsps.keySet().retainAll(vRids.keySet());
  }

  /**
   * Crée un atelier dans la base du thread.
   * 
   * @param pParams code ; title, alias, desc, wspMeta, publicWsp ; wspRef et draftTitle pour un
   *          brouillon ; wspMaster, drvAxis et drvDefaultSrcFindPath (liste d'axes) pour un dérivé.
   */
  public synchronized OdbWspDefinition createWsp(Map<String, Object> pParams) {
    String vCode = (String) pParams.get("code");
    // The code is the key of every cache, so it is required and must be unused.
    if(vCode == null || fWspRids.containsKey(vCode))
      throw LogMgr.newException("Workspace '%s' exists already or has no code.", vCode);
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    IRecordStruct<IValue<?>> vRecord = vDb.newRecord(CLUSTER_WSP);
    ValueSrcContent vValue;
    // wspRef is checked before wspMaster, so a draft never becomes a derived workspace even when
    // both parameters are set.
    if(pParams.get("wspRef") != null) {
      vValue = (ValueSrcContent) WspOdbTypes.DRF_SRC_CONTENT.toValue(null, vRecord);
      ((ValueDrfSrcContent) vValue).setSrcRef(vDb.load(getExistingWsp((String) pParams.get("wspRef")).getWspRid()), vCode);
    } else if(pParams.get("wspMaster") != null) {
      vValue = (ValueSrcContent) WspOdbTypes.DRV_SRC_CONTENT.toValue(null, vRecord);
      ((ValueDrvSrcContent) vValue).setMaster(vDb.load(getExistingWsp((String) pParams.get("wspMaster")).getWspRid()), (String) pParams.get("drvAxis"));
      vValue.getOrCreateExtension(WspOdbTypes.DRV_WSP);
    } else {
      vValue = (ValueSrcContent) WspOdbTypes.SRC_CONTENT.toValue(null, vRecord);
    }
    vRecord.setValue(vValue);
    vValue.putExtension(WspOdbTypes.SCID.toValue(vCode, null));
    // The root is created with status 2, the status moveFrom merges child by child like a folder.
    vValue.setContentStatus(2);
    vValue.updateLastModif();
    // Both saves share one transaction; any failure rolls them back and is rethrown wrapped, and
    // nothing is cached.
    vDb.begin();
    OdbWspDefinition vDef;
    try {
      vDb.save(vRecord);
      // The definition is built only after the record is saved once, and the values
      // updateWspParams writes are saved again.
      vDef = newDefinition(vValue);
      vDef.updateWspParams(vValue, pParams);
      vDb.save(vRecord);
    } catch(Throwable e) {
      vDb.rollback();
      throw TunneledException.wrap(e);
    }
    vDb.commit();
    // Caches are filled only after the commit, so a failed creation leaves no trace in them.
    vDef.refreshWsp(vValue);
    fWspRids.put(vCode, vRecord.getIdentity());
    fDefs.put(vCode, vDef);
    vDef.callLinkedWspForRefreshCacheOnCreateOrDelete();
    return vDef;
  }

  /**
   * Crée un atelier de méta pWspMeta ; sans code, il prend son titre (caractères autres que lettres,
   * chiffres, '_', '.' et '-' remplacés par '_'), suffixé de _2, _3... s'il est pris.
   */
  @Override
  public OdbWspDefinition createWsp(Map<String, Object> pParams, InputStream pWspMeta, Object pOptions) throws Exception {
    Map<String, Object> vParams = new HashMap<>(pParams);
    if(pWspMeta != null)
      vParams.put("wspMeta", new String(pWspMeta.readAllBytes(), StandardCharsets.UTF_8));
    if(vParams.get("code") == null) {
      // A missing title gives the code "null". Every character outside letters, digits, '_', '.'
      // and '-' becomes '_', e.g. "Mon atelier" -> "Mon_atelier", then "Mon_atelier_2" if taken.
      String vBase = String.valueOf(vParams.get("title")).replaceAll("[^A-Za-z0-9_.-]", "_");
      String vCode = vBase;
      for(int i = 2; fWspRids.containsKey(vCode); i++)
        vCode = vBase + "_" + i;
      vParams.put("code", vCode);
    }
    return createWsp(vParams);
  }

  protected OdbWspDefinition getExistingWsp(String pCode) {
    OdbWspDefinition vDef = getWspDefinition(pCode);
    if(vDef == null)
      throw LogMgr.newException("Workspace '%s' unknown.", pCode);
    return vDef;
  }

  protected OdbWspDefinition newDefinition(IValueSrcContentId<?> pValue) {
    if(pValue instanceof ValueDrfSrcContent) {
      IValueSrcContentId<?> vRef = (IValueSrcContentId<?>) ((ValueDrfSrcContent) pValue).getSrcRef();
      return new OdbWspDefinitionDrf(this, getExistingWsp(vRef.getScId().getScId()), (ValueDrfSrcContent) pValue);
    }
    if(pValue instanceof ValueDrvSrcContent)
      return new OdbWspDefinitionDrv(this, (ValueDrvSrcContent) pValue);
    return new OdbWspDefinition(this, pValue);
  }

  /**
   * @return la définition de l'atelier (lue par la base du thread), null s'il n'existe pas.
   */
  @Override
  public OdbWspDefinition getWspDefinition(String pWspCode) {
    OdbWspDefinition vDef = fDefs.get(pWspCode);
    // Definitions are built lazily from the root id and cached; an unknown or null code yields
    // null.
    ORID vRid = vDef == null && pWspCode != null ? fWspRids.get(pWspCode) : null;
    if(vRid != null) {
      vDef = newDefinition(fDbDriver.getThreadLocalDatabase().loadValue(vRid));
      fDefs.put(pWspCode, vDef);
    }
    return vDef;
  }

  /**
   * @return l'atelier s'il est chargé, sinon null.
   */
  public IHWorkspace getWspIfAvailable(String pWspCode) {
    return fWsps.get(pWspCode);
  }

  @Override
  public IHWorkspace getWsp(IRepository pRepository, String pWspCode, boolean pLoad) {
    IHWorkspace vWsp = fWsps.get(pWspCode);
    if(vWsp == null && pLoad) {
      OdbWspDefinition vDef = getWspDefinition(pWspCode);
      if(vDef != null)
        vWsp = fWsps.computeIfAbsent(pWspCode, pCode -> new HWorkspaceOdb(pRepository, vDef));
    }
    return vWsp;
  }

  @Override
  public Iterator<IWspDefinition> iterator() {
    List<IWspDefinition> vDefs = new ArrayList<>();
    // A sorted copy of the codes, so iteration follows code order and ignores concurrent changes.
    for(String vCode : new TreeMap<>(fWspRids).keySet()) {
      IWspDefinition vDef = getWspDefinition(vCode);
      if(vDef != null)
        vDefs.add(vDef);
    }
    return vDefs.iterator();
  }

  /**
   * L'atelier a été supprimé (et, définitivement, les brouillons et dérivés qui en dépendaient).
   */
  protected synchronized void onWspDeleted(OdbWspDefinition pDef) {
    fDefs.remove(pDef.getWspCode());
    // Rereading the roots also drops the drafts and derived workspaces that disappeared with this
    // one.
    loadWspRids();
  }

  public IRolesExtPoints getExtPoints() {
    return this;
  }

  @Override
  public Boolean hasPermission(IPermission pPermission, RolesSet pRoles) {
    // null means no opinion: the permission is undeclared, or no role of pRoles is listed.
    Collection<String>[] vRoles = fPermissions.get(pPermission.getCode());
    if(vRoles == null)
      return null;
    // A denied role wins over an allowed one. With allowed {a} and denied {b}, roles {a, b} give
    // FALSE.
    if(!Collections.disjoint(vRoles[1], pRoles))
      return Boolean.FALSE;
    return Collections.disjoint(vRoles[0], pRoles) ? null : Boolean.TRUE;
  }

  /**
   * @return les racines des ateliers dérivés de pMasterWsp (une racine d'atelier) pour les axes
   *         pAxes, dans leur ordre.
   */
  public static List<IValueSrcContent<?>> findDrvDefaultSrcFindWsps(IValueSrcContent<?> pMasterWsp, List<String> pAxes) {
    ValueRevLinksNamed vDrvs = pMasterWsp.getMainRecord().getRevLinks(WspOdbTypes.REVLINKS_DRV_HASMASTER);
    List<IValueSrcContent<?>> vResult = new ArrayList<>(pAxes.size());
    for(String vAxis : pAxes) {
      // Each axis takes the first derived workspace linked under that name. A missing axis fails
      // the whole call, and the result keeps the order of pAxes.
      ILink vLink = vDrvs != null ? vDrvs.getFirstLinkByName(vAxis) : null;
      if(vLink == null)
        throw LogMgr.newException("No derived workspace of axis '%s' for this master.", vAxis);
      vResult.add(vLink.getLinker().getValue());
    }
    return vResult;
  }

}
