package eu.velvevo.orient.tools.check;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValueVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Vérification de l'intégrité référentielle d'une base, par la base du thread courant : les
 * gestionnaires (preCheckManagers), puis chaque valeur de chaque record (checkValues), puis les
 * gestionnaires à nouveau (postCheckManagers). Les anomalies vont dans le rapport ; une erreur qui
 * interrompt la vérification dans getErrorMsg.
 * <p>
 * Option "clusters" : nom ou liste des clusters parcourus (tous par défaut).
 */
public class CheckDb implements Callable<StringBuilder> {

  /**
   * Stages run in declared order. The managers are called in both manager stages and can tell them
   * apart with getCurrentStage.
   */
  public enum ECheckStage {
    preCheckManagers, checkValues, postCheckManagers
  }

  protected Object[] fOptions;

  protected IDbDriver fDbDriver;

  protected ECheckStage fCurrentStage;

  /**
   * Kept across all stages of a run and cleared only by initCheck.
   */
  protected final Map<Object, Object> fCurrentDatas = new HashMap<>();

  protected final StringBuilder fReport = new StringBuilder();

  protected ILogMsg fErrorMsg;

  public void setOptions(Object[] pOptions) {
    fOptions = pOptions;
  }

  public void setDbDriver(IDbDriver pDbDriver) {
    fDbDriver = pDbDriver;
  }

  /**
   * call() resets nothing. Without initCheck, a second run appends to the previous report and
   * keeps the previous datas.
   */
  public void initCheck() {
    fCurrentStage = null;
    fCurrentDatas.clear();
    fReport.setLength(0);
    fErrorMsg = null;
  }

  public ECheckStage getCurrentStage() {
    return fCurrentStage;
  }

  /**
   * Données des gestionnaires le temps de la vérification.
   */
  public Map<Object, Object> getCurrentDatas() {
    return fCurrentDatas;
  }

  public StringBuilder getReport() {
    return fReport;
  }

  public ILogMsg getErrorMsg() {
    return fErrorMsg;
  }

  @Override
  public StringBuilder call() {
    try {
      IDatabase vDb = fDbDriver.getThreadLocalDatabase();
      fCurrentStage = ECheckStage.preCheckManagers;
      checkManagers(vDb);
      fCurrentStage = ECheckStage.checkValues;
      for(String vCluster : listClusters(vDb, fOptions)) {
        for(Object vRecord : vDb.browseCluster(vCluster)) {
          // Records that are not IRecordStruct are not checked.
          if(vRecord instanceof IRecordStruct)
            checkRecord((IRecordStruct<?>) vRecord);
        }
      }
      fCurrentStage = ECheckStage.postCheckManagers;
      checkManagers(vDb);
    } catch(Exception e) {
      fErrorMsg = LogMgr.getMessage(e);
    }
    return fReport;
  }

  protected void checkManagers(IDatabase pDb) {
    for(IStMgr vStMgr : fDbDriver.getManagers()) {
      IDbManager vManager = pDb.getManager(vStMgr.getName());
      // Managers missing from this database, or without a check adapter, are skipped.
      ICheckManagerAdapter vAdapter = vManager != null ? vManager.getAdapted(ICheckManagerAdapter.class) : null;
      if(vAdapter != null)
        vAdapter.checkManager(this, vManager);
    }
  }

  protected void checkRecord(IRecordStruct<?> pRecord) {
    try {
      pRecord.accept(pValue -> {
        ICheckValueAdapter vAdapter = pValue.getAdapted(ICheckValueAdapter.class);
        if(vAdapter != null)
          vAdapter.checkValue(this, pValue, fReport);
        return IValueVisitor.Result.gotoNext;
      });
    } catch(Exception e) {
      fReport.append("Record '").append(pRecord.getIdentity()).append("' not checked : ").append(LogMgr.getMessage(e).readAsTextFormat(false)).append('\n');
    }
  }

  /**
   * @return les clusters de l'option "clusters" (un nom ou une collection de noms), sinon tous.
   */
  @SuppressWarnings("unchecked")
  public static Collection<String> listClusters(IDatabase pDb, Object[] pOptions) {
    // A missing value, or one that is neither a String nor a Collection, means all clusters. A
    // Collection is returned as is, so its elements must be strings.
    Object vClusters = Options.get(pOptions, "clusters");
    if(vClusters instanceof String)
      return Collections.singletonList((String) vClusters);
    if(vClusters instanceof Collection)
      return (Collection<String>) vClusters;
    return pDb.getClusterNames();
  }

}
