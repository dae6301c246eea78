package eu.velvevo.wspodb.service.adminodb;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.service.ISvcDialog;
import eu.velvevo.core.service.IService;
import eu.velvevo.core.service.SvcBase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;

/**
 * Service d'administration d'une base : informations, export, vérifications, reconstruction,
 * copie et suppressions (voir {@link SvcAdminOdbDialog}). La base est celle du service driver de
 * code fSvcDbDriver, qui ouvre la base de chaque requête.
 */
public class SvcAdminOdb extends SvcBase {

  /**
   * Service code from the loader's svcDbDriver attribute, resolved only in initAndLinkSvcs.
   */
  protected String fSvcDbDriver;

  /**
   * Null until initAndLinkSvcs has run.
   */
  protected IDbDriver fDbDriver;

  public void setSvcDbDriver(String pSvcDbDriver) {
    fSvcDbDriver = pSvcDbDriver;
  }

  public IDbDriver getDbDriver() {
    return fDbDriver;
  }

  @Override
  public void initAndLinkSvcs() {
    IService vSvc = getUniverse().getService(fSvcDbDriver);
    // A null service also fails the instanceof test, so it throws the same error.
    if(!(vSvc instanceof ISvcDbDriver))
      throw LogMgr.newException("Service '%s' is not a database driver service.", fSvcDbDriver);
    fDbDriver = ((ISvcDbDriver) vSvc).getDbDriver();
  }

  @Override
  public ISvcDialog newDialog() {
    return new SvcAdminOdbDialog(this);
  }

}
