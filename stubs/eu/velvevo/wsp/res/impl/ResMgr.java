package eu.velvevo.wsp.res.impl;

import eu.velvevo.wsp.pack.IPackMgr;
import eu.velvevo.wsp.repos.IRepository;

import java.io.File;

/**
 * Stand-in for the workspace engine: the resources of a repository, those of its updatable
 * manager first, then those of its packs.
 */
public class ResMgr implements IPackMgr {

  protected final IRepository fRepository;
  protected final ResMgrStatic fSubUpdtMgr = new ResMgrStatic();

  public ResMgr(IRepository pRepository) {
    fRepository = pRepository;
  }

  public ResMgrStatic getSubUpdtMgr() {
    return fSubUpdtMgr;
  }

  @Override
  public File getResFolder(String pResKey) {
    File vFolder = fSubUpdtMgr.getResFolder(pResKey);
    if(vFolder == null && fRepository.getPackMgr() != null)
      vFolder = fRepository.getPackMgr().getResFolder(pResKey);
    return vFolder;
  }

}
