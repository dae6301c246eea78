package eu.velvevo.wsp.repos;

import com.velvevo.m.bdp.item.IHWorkspace;
import com.velvevo.m.bdp.item.fs.HWorkspaceFs;

import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.res.impl.ResMgr;
import eu.velvevo.wspfs.FsWspDefinition;
import eu.velvevo.wspfs.FsWspProvider;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

  public void setWspProvider(FsWspProvider pWspProvider) {
    fWspProvider = pWspProvider;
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
      FsWspDefinition vDef = fWspProvider.getWspDefinition(pWspCode);
      if(vDef == null)
        return null;
      vWsp = new HWorkspaceFs(this, vDef);
      vWsp.loadItemTypes();
      fWsps.put(pWspCode, vWsp);
    }
    return vWsp;
  }

  @Override
  public FsWspProvider getWspProvider() {
    return fWspProvider;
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
