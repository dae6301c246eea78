package eu.velvevo.orient.service.odbdriver;

import static org.junit.jupiter.api.Assertions.*;

import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OStorage;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database driver service of the shipped universe.
 */
public class SvcOdbDriverTest {

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  Universe start() throws Exception {
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get("src/main/webapp/WEB-INF/universe.xml").toAbsolutePath().normalize()), null);
    fUniverse.startUniverse();
    return fUniverse;
  }

  @AfterEach
  void stop() {
    if(fUniverse != null)
      fUniverse.stopUniverse();
    SystemProps.setLocalProperty("dataRoot", null);
  }

  @Test
  void createsTheDatabaseThenOpensItAgainWithItsRecords() throws Exception {
    start();
    fUniverse.startThreadSession();
    IDbDriver vDriver = ((ISvcDbDriver) fUniverse.getService("odb")).getDbDriver();
    IDatabase vDb = vDriver.getThreadLocalDatabase();
    vDb.addCluster("test", OStorage.CLUSTER_TYPE.PHYSICAL);
    IRecordStruct<IValue<?>> vRecord = vDb.newRecord("test");
    vRecord.setValue(new ValueString("stored"));
    vDb.save(vRecord);
    ORID vRid = vRecord.getIdentity().copy();
    fUniverse.endThreadSession();
    fUniverse.stopUniverse();

    start();
    fUniverse.startThreadSession();
    ISvcDbDriver vSvc = (ISvcDbDriver) fUniverse.getService("odb");
    IRecordStruct<?> vLoaded = (IRecordStruct<?>) vSvc.getRecordByRef(vRid.toString(), vSvc.getDbDriver().getThreadLocalDatabase());
    assertEquals("stored", vLoaded.getValue().getPojo());
    assertTrue(fDataRoot.resolve("odb/main/database.ocf").toFile().isFile());
    fUniverse.endThreadSession();
  }

}
