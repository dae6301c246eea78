package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OStorageEntryConfiguration;
import com.orientechnologies.orient.core.engine.local.OEngineLocal;
import com.orientechnologies.orient.core.record.ORecordFactoryManager;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.impl.local.OStorageLocal;

import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Storage "local:" des drivers : un OStorageLocal qui garde des propriétés dans sa configuration.
 * Il est créé par {@link Engine}, qui remplace le moteur "local" d'OrientDB.
 */
public class Storage extends OStorageLocal implements IStorage {

  /**
   * Moteur "local" qui crée des {@link Storage}.
   */
  public static class Engine extends OEngineLocal {

    @Override
    public OStorage createStorage(String pDbPath, Map<String, String> pConfiguration) {
      try {
        // The database path serves as both the storage name and its file path.
        return new Storage(pDbPath, pDbPath, getMode(pConfiguration));
      } catch(IOException e) {
        // The overridden method declares no checked exception, so the IOException is tunneled.
        throw TunneledException.wrap(e);
      }
    }

  }

  /**
   * Déclare le moteur (storages enregistrés par chemin complet) et le type de record
   * {@link RecordStruct}, une seule fois.
   */
  public static synchronized void declareEngine() {
    Orient vOrient = Orient.instance();
    // Already installed when the local engine is an Engine, so repeated calls from several drivers
    // do nothing.
    if(vOrient.getEngine(OEngineLocal.NAME) instanceof Engine)
      return;
    // Storages are registered by path from here on, which is why drivers use the normalized
    // absolute path.
    Orient.setRegisterDatabaseByPath(true);
    vOrient.registerEngine(new Engine());
    @SuppressWarnings({"unchecked", "rawtypes"})
    Class<? extends ORecordInternal<?>> vClass = (Class) RecordStruct.class;
    // Records stored with RECORD_TYPE are loaded as RecordStruct instances.
    vOrient.getRecordFactoryManager().declareRecordType(RecordStruct.RECORD_TYPE, "struct", vClass, new ORecordFactoryManager.ORecordFactory() {
      @Override
      public RecordStruct<?> newRecord() {
        return new RecordStruct<>();
      }
    });
  }

  protected IDbDriver fDriver;

  public Storage(String pName, String pFilePath, String pMode) throws IOException {
    super(pName, pFilePath, pMode);
  }

  @Override
  public IDbDriver getDriver() {
    return fDriver;
  }

  @Override
  public void setDriver(IDbDriver pDriver) {
    fDriver = pDriver;
  }

  @Override
  public String getProperty(String pKey) {
    // setProperty leaves at most one entry per key, so the first match is the value.
    for(OStorageEntryConfiguration vEntry : getConfiguration().properties) {
      if(vEntry.name.equals(pKey))
        return vEntry.value;
    }
    return null;
  }

  /**
   * Une valeur null retire la propriété ; la configuration est aussitôt écrite.
   */
  @Override
  public synchronized void setProperty(String pKey, String pValue) {
    // Every entry with this key is removed before the new one is added.
    for(Iterator<OStorageEntryConfiguration> vIt = getConfiguration().properties.iterator(); vIt.hasNext();) {
      if(vIt.next().name.equals(pKey))
        vIt.remove();
    }
    if(pValue != null)
      getConfiguration().properties.add(new OStorageEntryConfiguration(pKey, pValue));
    getConfiguration().update();
  }

  /**
   * Vérification des clusters et segments de données d'OrientDB (option "verbose" : détail de
   * chaque étape).
   */
  @Override
  public boolean checkStorage(Appendable pOut, Object... pOptions) {
    // Messages go to pOut only when it is given. An IOException inside the callback is tunneled
    // out.
    return check(Options.isTrue(pOptions, "verbose"), pMessage -> {
      if(pOut != null) {
        try {
          pOut.append(pMessage);
        } catch(IOException e) {
          throw TunneledException.wrap(e);
        }
      }
    });
  }

}
