package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.provider.IWspProvider;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspDefinition;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the workspace engine: the service holding a repository of file-system workspaces
 * and the pack manager of their types. A workspace is loaded (with its item types) once.
 */
public class SvcRepository extends SvcBase implements IRepositoryHandler, IRepository {

  protected FsWspProvider fWspProvider;
  protected IPackMgr fPackMgr;
  protected final ResMgr fResMgr = new ResMgr(this);
  protected final Map<String, HWorkspaceFs> fWsps = new ConcurrentHashMap<>();
  protected boolean fServerMode = true;

  public void setServerMode(boolean pServerMode) {
    fServerMode = pServerMode;
  }

  @Override
  public boolean isServerMode() {
    return fServerMode;
  }

  /** Providers of other storages (the database...), asked in turn for a code unknown here. */
  protected final List<IWspProvider> fOtherProviders = new CopyOnWriteArrayList<>();

  public void setWspProvider(FsWspProvider pWspProvider) {
    fWspProvider = pWspProvider;
  }

  public void addWspProvider(IWspProvider pWspProvider) {
    fOtherProviders.add(pWspProvider);
  }

  public void setPackMgr(IPackMgr pPackMgr) {
    fPackMgr = pPackMgr;
  }

  @Override
  public IRepository getRepository() {
    return this;
  }

  @Override
  public synchronized IHWorkspace getWsp(String pWspCode, boolean pLoad) throws Exception {
    HWorkspaceFs vWsp = fWsps.get(pWspCode);
    if(vWsp == null && pLoad) {
      FsWspDefinition vDef = fWspProvider != null ? fWspProvider.getWspDefinition(pWspCode) : null;
      if(vDef == null)
        return getOtherWsp(pWspCode, pLoad);
      vWsp = new HWorkspaceFs(this, vDef);
      vWsp.loadItemTypes();
      fWsps.put(pWspCode, vWsp);
    }
    return vWsp != null ? vWsp : getOtherWsp(pWspCode, pLoad);
  }

  protected IHWorkspace getOtherWsp(String pWspCode, boolean pLoad) throws Exception {
    for(IWspProvider vProvider : fOtherProviders) {
      IHWorkspace vWsp = vProvider.getWsp(this, pWspCode, pLoad);
      if(vWsp != null)
        return vWsp;
    }
    return null;
  }

  /**
   * @return the file-system workspaces, or the first other provider if there are none.
   */
  @Override
  public IWspProvider getWspProvider() {
    return fWspProvider != null || fOtherProviders.isEmpty() ? fWspProvider : fOtherProviders.get(0);
  }

  @Override
  public IPackMgr getPackMgr() {
    return fPackMgr;
  }

  @Override
  public ResMgr getResMgr() {
    return fResMgr;
  }

  @Override
  public WspType parseWspType(InputStream pWspMeta) throws Exception {
    return WspType.parse(pWspMeta);
  }

  /**
   * No dialog: the repository serves the workspace services.
   */
  @Override
  public ISvcDialog newDialog() {
    return null;
  }

}
