package eu.velvevo.orient.tools.rebuild;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.tools.check.CheckDb;

import java.util.concurrent.Callable;

/**
 * Reconstruction des données dérivées d'une base (liens inverses...), par la base du thread
 * courant. Chaque étape parcourt tous les records : prepareValues vide ce qui sera reconstruit,
 * rebuildValues le reconstruit. Un record modifié est sauvé aussitôt.
 * <p>
 * Option "clusters" : nom ou liste des clusters parcourus (tous par défaut).
 */
public class Rebuild implements Callable<Object> {

  /**
   * Declared order is run order: every record is prepared before any record is rebuilt.
   */
  public enum RebuildStage {
    prepareValues, rebuildValues
  }

  protected Object[] fOptions;

  protected IDbDriver fDbDriver;

  protected RebuildStage fCurrentStage;

  public void setOptions(Object[] pOptions) {
    fOptions = pOptions;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  /**
   * Only resets the stage. After call, the stage stays at rebuildValues.
   */
  public void initRebuild() {
    fCurrentStage = null;
  }

  public RebuildStage getCurrentStage() {
    return fCurrentStage;
  }

  @Override
  public Object call() {
    // There is no catch. An exception stops the rebuild, and records saved before it stay saved.
    IDatabase vDb = fDbDriver.getThreadLocalDatabase();
    for(RebuildStage vStage : RebuildStage.values()) {
      fCurrentStage = vStage;
      for(IStMgr vStMgr : fDbDriver.getManagers()) {
        IDbManager vManager = vDb.getManager(vStMgr.getName());
        IRebuildManagerAdapter vAdapter = vManager != null ? vManager.getAdapted(IRebuildManagerAdapter.class) : null;
        if(vAdapter != null)
          vAdapter.rebuildManager(this, vManager);
      }
      for(String vCluster : CheckDb.listClusters(vDb, fOptions)) {
        for(Object vRecord : vDb.browseCluster(vCluster)) {
          if(vRecord instanceof IRecordStruct)
            rebuildRecord((IRecordStruct<?>) vRecord);
        }
      }
    }
    return null;
  }

  protected void rebuildRecord(IRecordStruct<?> pRecord) {
    pRecord.accept(pValue -> {
      IRebuildValueAdapter vAdapter = pValue.getAdapted(IRebuildValueAdapter.class);
      if(vAdapter != null)
        vAdapter.rebuildValue(this, pValue);
      return IValueVisitor.Result.gotoNext;
    });
    // Saved only when a value has marked the record dirty, so unchanged records are not written.
    if(pRecord.isDirty())
      pRecord.save();
  }

}
