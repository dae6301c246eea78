package eu.velvevo.orient.manager.index.impl;

import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.lib.tree.ValueTree;

/**
 * Gestionnaire de storage d'un index : un {@link ValueTree} tenu par un record du cluster
 * "default", dont l'identifiant est gardé dans la propriété de storage fRidProperty.
 */
public abstract class IndexStMgrAbstract<K, V> implements IStMgr {

  protected final String fName;

  protected final IDbDriver fDbDriver;

  protected final String fRidProperty;

  /**
   * Must be set before the first getValueTree call on a storage with no stored rid, because only
   * creating the tree uses it.
   */
  protected IStruct<?> fStructTree;

  protected ValueTree<K, V> fValueTree;

  public IndexStMgrAbstract(String pName, IDbDriver pDbDriver, String pRidProperty) {
    fName = pName;
    fDbDriver = pDbDriver;
    fRidProperty = pRidProperty;
  }

  @Override
  public String getName() {
    return fName;
  }

  public void setStructTree(IStruct<?> pStructTree) {
    fStructTree = pStructTree;
  }

  @Override
  public abstract IDbManager createDbManager(IDatabase pDb);

  /**
   * @return l'arbre de l'index, chargé (ou créé) par la base du thread courant au premier appel.
   */
  @SuppressWarnings("unchecked")
  protected synchronized ValueTree<K, V> getValueTree() {
    if(fValueTree == null) {
      IDatabase vDb = fDbDriver.getThreadLocalDatabase();
      // The rid stored in the storage properties finds the same record after a restart; with no
      // rid the tree has not been created yet.
      String vRid = fDbDriver.getStorage().getProperty(fRidProperty);
      IRecordStruct<ValueTree<K, V>> vRecord;
      if(vRid != null) {
        vRecord = vDb.load(new ORecordId(vRid));
      } else {
        vRecord = vDb.newRecord("default");
        // A null pojo gives an empty tree owned by the new record.
        vRecord.setValue((ValueTree<K, V>) fStructTree.toValue(null, vRecord));
        // The record is saved before its identity is stored, so the property holds the identity of
        // the persisted record.
        vDb.save(vRecord);
        fDbDriver.getStorage().setProperty(fRidProperty, vRecord.getIdentity().toString());
      }
      // Pinned so the record stays in the cache while fValueTree refers to its value.
      vRecord.pin();
      fValueTree = vRecord.getValue();
    }
    return fValueTree;
  }

  /**
   * L'arbre est chargé (créé s'il n'existe pas) dès le démarrage du driver, hors de toute
   * transaction ou verrou d'une base.
   */
  @Override
  public void onAfterStartDriver() {
    // getValueTree needs a thread database, which is opened here and closed even when loading
    // fails.
    fDbDriver.openThreadLocalDatabase();
    try {
      getValueTree();
    } finally {
      fDbDriver.closeThreadLocalDatabase();
    }
  }

  /**
   * L'arbre est relu au prochain démarrage.
   */
  @Override
  public synchronized void onBeforeCloseDriver() {
    fValueTree = null;
  }

}
