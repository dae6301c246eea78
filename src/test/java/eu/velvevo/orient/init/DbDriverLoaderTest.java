/*
 * Starts a universe from an XML file written into a temporary data root, declaring a database
 * driver with a manager loader, a migration and a service that exposes the driver. Two starts run
 * on the same data root: the first checks the new database's version and edits a string index
 * through its map, the second checks that the edits persisted and that the migration ran once.
 * start and stop are paired so each thread session ends before its universe stops.
 */
package eu.velvevo.orient.init;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.manager.IDbManager;
import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.manager.index.IIndexMonoDbMgr;
import eu.velvevo.orient.manager.index.impl.IndexStMgrAbstract;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.tree.StructTree;
import eu.velvevo.orient.service.odbdriver.ISvcDbDriver;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.Attributes;

/**
 * A driver declared with a manager and a migration: the manager's index persists, a new database
 * takes the target version, and a migration runs once when the stored version equals its trigger.
 */
public class DbDriverLoaderTest {

  /**
   * Writes each key and each value as one string; the read methods mirror the writes, since the
   * value tree reads each pair back in the order it wrote it.
   */
  static final StructTree<String, String> TREE = new StructTree<String, String>("test.tree") {
    @Override
    public void writeKey(IStructWriter pWriter, String pKey) {
      pWriter.addAsString(pKey);
    }

    @Override
    public String readKey(StructReader pReader) {
      return pReader.getAsString();
    }

    @Override
    public void writeEntryValue(IStructWriter pWriter, String pValue) {
      pWriter.addAsString(pValue);
    }

    @Override
    public String readEntryValue(StructReader pReader) {
      return pReader.getAsString();
    }
  };

  /** Index of strings, storage manager and (shared) database manager "testIndex". */
  static class TestIndex extends IndexStMgrAbstract<String, String> implements IIndexMonoDbMgr<String, String> {
    TestIndex(IDbDriver pDriver) {
      super("testIndex", pDriver, "testIndexRid");
      setStructTree(TREE);
    }

    @Override
    public IDbManager createDbManager(IDatabase pDb) {
      return this;
    }

    @Override
    public String get(String pKey) {
      return getValueTree().getPojo().get(pKey);
    }

    /**
     * Writing through getPojo marks the value tree, and saving the main record stores it for the
     * second start to read back.
     */
    void put(String pKey, String pValue) {
      getValueTree().getPojo().put(pKey, pValue);
      getValueTree().getMainRecord().save();
    }

    /** Removes the first entry and sets the second one's value through the map's iterator. */
    void editFirstEntries(String pValue) {
      // Keys are sorted, so with key, a and b stored the iterator yields a first, which is
      // removed, then b, whose value becomes the argument.
      Iterator<Map.Entry<String, String>> vIt = getValueTree().getPojo().entrySet().iterator();
      vIt.next();
      vIt.remove();
      vIt.next().setValue(pValue);
      getValueTree().getMainRecord().save();
    }

    @Override
    public IStMgr getStorageManager() {
      return this;
    }

    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      return null;
    }
  }

  public static class IndexLoader extends ManagerLoaderBase {
    @Override
    protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
      // Each manager element in the XML adds a new TestIndex to the driver being loaded.
      fDbDriver.addManager(new TestIndex(fDbDriver));
      return true;
    }
  }

  public static class Task implements DbMigrationDef.IDbMigrationTask {
    static int sRuns;

    @Override
    public void migrate(IDatabase pDb, DbMigrationDef pDef) {
      sRuns++;
    }
  }

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  IDbDriver start() throws Exception {
    // Reloads universe.xml on every call, so the second start builds its driver and managers again
    // over the same stored data.
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(fDataRoot.resolve("universe.xml")), null);
    fUniverse.startUniverse();
    fUniverse.startThreadSession();
    return ((ISvcDbDriver) fUniverse.getService("odb")).getDbDriver();
  }

  void stop() {
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();
  }

  @AfterEach
  void clean() {
    // Clears the dataRoot property so it does not carry over into other tests.
    SystemProps.setLocalProperty("dataRoot", null);
  }

  @Test
  void runsManagersAndMigrations() throws Exception {
    // Set before loading, since dbPath in the XML refers to {dataRoot}.
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    Files.writeString(fDataRoot.resolve("universe.xml"), "<universe>"
        + "<dbDriver type='eu.velvevo.orient.init.DbDriverLoader' name='loaderTest' dbPath='{dataRoot}/db'>"
        + "<poolDb poolMaxSize='2'/><globalConfig key='file.mmap.strategy' value='4'/>"
        + "<manager type='eu.velvevo.orient.init.DbDriverLoaderTest$IndexLoader'/>"
        + "<migration dbVersionName='testVersion' dbVersionTrigger='1' dbVersionTarget='2' taskClass='eu.velvevo.orient.init.DbDriverLoaderTest$Task'/>"
        + "</dbDriver>"
        + "<service type='eu.velvevo.orient.service.odbdriver.SvcOdbDriverLoader' code='odb' dbDriver='loaderTest'/>"
        + "</universe>");
    IDbDriver vDriver = start();
    // A database created on the first start reads the migration's target version 2, and the task
    // has not run.
    assertEquals("2", vDriver.getStorage().getProperty("testVersion"));
    TestIndex vTestIndex = (TestIndex) vDriver.getManager("testIndex");
    vTestIndex.put("key", "value");
    vTestIndex.put("a", "removed");
    vTestIndex.put("b", "old");
    vTestIndex.editFirstEntries("new");
    // Setting the stored version to the trigger, 1, makes the next start run the migration, which
    // the task counts.
    vDriver.getStorage().setProperty("testVersion", "1");
    stop();
    assertEquals(0, Task.sRuns);

    vDriver = start();
    // The migration ran once and the version reads 2 again.
    assertEquals(1, Task.sRuns);
    assertEquals("2", vDriver.getStorage().getProperty("testVersion"));
    @SuppressWarnings("unchecked")
    IIndexMonoDbMgr<String, String> vIndex = (IIndexMonoDbMgr<String, String>) vDriver.getThreadLocalDatabase().getManager("testIndex");
    // Read back through the thread-local database's manager after the restart: key kept its value,
    // a is gone and b holds new.
    assertEquals("value", vIndex.get("key"));
    assertNull(vIndex.get("a"));
    assertEquals("new", vIndex.get("b"));
    stop();
  }

}
