/*
 * Drives one local OrientDB database in three stages: start, lending, and shutdown. startDriver
 * runs once under the driver's monitor: it creates or opens the database, applies migrations,
 * publishes fStorage, puts the bootstrap database into the pool and then notifies the managers.
 * Threads borrow a database with openThreadLocalDatabase and closeThreadLocalDatabase, which count
 * nested calls and go through acquire and release. close runs the start in reverse: managers
 * first, then fStorage is cleared so that any later release closes rather than pools, then the
 * pool and the storage are closed.
 */
package eu.velvevo.orient.engine;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.record.ODatabaseRecord;
import com.orientechnologies.orient.core.tx.OTransaction;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.DbMigrationDef;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.IDbDriver;
import eu.velvevo.orient.IDbLifeCycleListener;
import eu.velvevo.orient.IStorage;
import eu.velvevo.orient.IStorageTxListener;
import eu.velvevo.orient.manager.IStMgr;

import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Driver d'une base "local:" OrientDB. Le storage est ouvert (créé s'il n'existe pas) au premier
 * accès ; les migrations déclarées sont alors appliquées, puis les gestionnaires de storage
 * démarrés. Les bases ouvertes sont gardées dans un pool (poolMaxSize) et prêtées aux threads.
 */
public class DbDriver implements IDbDriver {

  protected static final String USER = "admin";

  protected static final String PASSWORD = "admin";

  protected final String fName;

  protected final String fDbPath;

  protected int fPoolMaxSize = 10;

  protected boolean fCheckSumDb;

  protected final List<DbMigrationDef> fMigrations = new ArrayList<>();

  protected final Map<String, IStMgr> fManagers = new LinkedHashMap<>();

  /**
   * Non-null exactly while the driver is started; release reads it without holding the driver's
   * monitor, hence volatile.
   */
  protected volatile IStorage fStorage;

  /**
   * Guarded by its own monitor, not the driver's; push and poll both work at the head, so the most
   * recently released database is lent first.
   */
  protected final ArrayDeque<Database> fPool = new ArrayDeque<>();

  /**
   * Holds the database this thread borrowed; its fOpenCount records how many opens are still
   * unmatched.
   */
  protected final ThreadLocal<Database> fThreadDb = new ThreadLocal<>();

  protected final List<IDbLifeCycleListener> fDbLifeCycleListeners = new ArrayList<>();

  protected final List<IStorageTxListener> fStorageTxListeners = new ArrayList<>();

  public DbDriver(String pName, String pDbPath) {
    fName = pName;
    fDbPath = pDbPath;
  }

  @Override
  public String getName() {
    return fName;
  }

  @Override
  public String getDbPath() {
    return fDbPath;
  }

  public String getDbAbsolutePath() {
    return Paths.get(fDbPath).toAbsolutePath().normalize().toString();
  }

  public void setPoolMaxSize(int pPoolMaxSize) {
    fPoolMaxSize = pPoolMaxSize;
  }

  @Override
  public boolean isCheckSumDb() {
    return fCheckSumDb;
  }

  public void setCheckSumDb(boolean pCheckSumDb) {
    fCheckSumDb = pCheckSumDb;
  }

  public void addMigration(DbMigrationDef pMigration) {
    fMigrations.add(pMigration);
  }

  public void addManager(IStMgr pManager) {
    fManagers.put(pManager.getName(), pManager);
  }

  @Override
  public IStMgr getManager(String pName) {
    return fManagers.get(pName);
  }

  @Override
  public Collection<IStMgr> getManagers() {
    return fManagers.values();
  }

  @Override
  public IStorage getStorage() {
    startDriver();
    return fStorage;
  }

  @Override
  public IDatabase getThreadLocalDatabase() {
    // Fails unless openThreadLocalDatabase was called earlier on this same thread and not yet
    // balanced by closes.
    Database vDb = fThreadDb.get();
    if(vDb == null)
      throw new ScException("No database opened for this thread on driver '" + fName + "'.");
    return vDb;
  }

  @Override
  public IDatabase openThreadLocalDatabase() {
    // Nested opens share one database: open, open, close, close gives counts 1, 2, 1, 0, and only
    // the last close releases it.
    Database vDb = fThreadDb.get();
    if(vDb == null) {
      vDb = acquire();
      fThreadDb.set(vDb);
    }
    vDb.fOpenCount++;
    // Set on every open, so OrientDB code on this thread sees this database even if something
    // replaced it in between.
    ODatabaseRecordThreadLocal.INSTANCE.set(vDb);
    return vDb;
  }

  @Override
  public void closeThreadLocalDatabase() {
    Database vDb = fThreadDb.get();
    // A close with no matching open returns silently.
    if(vDb == null || --vDb.fOpenCount > 0)
      return;
    fThreadDb.remove();
    // Left alone when other code has since set another database as current.
    if(ODatabaseRecordThreadLocal.INSTANCE.getIfDefined() == vDb)
      ODatabaseRecordThreadLocal.INSTANCE.remove();
    release(vDb);
  }

  /**
   * The pool lock covers only the poll; a new database is opened outside it, and fPoolMaxSize
   * bounds only pooled databases, not lent ones.
   */
  protected Database acquire() {
    startDriver();
    synchronized(fPool) {
      Database vDb = fPool.poll();
      if(vDb != null)
        return vDb;
    }
    Database vDb = new Database(this);
    vDb.open(USER, PASSWORD);
    return vDb;
  }

  /**
   * Une transaction restée ouverte est annulée, le cache de la base vidé ; la base retourne au pool
   * s'il a de la place, sinon elle est fermée.
   */
  protected void release(Database pDb) {
    // Errors are logged, not thrown, so a caller's finally block always completes.
    try {
      if(pDb.isInTransaction())
        pDb.rollback();
      pDb.getLevel1Cache().clear();
      synchronized(fPool) {
        // A closed or failed driver leaves fStorage null, and then the database is closed instead
        // of pooled.
        if(fStorage != null && !pDb.isClosed() && fPool.size() < fPoolMaxSize) {
          fPool.push(pDb);
          return;
        }
      }
      if(!pDb.isClosed())
        pDb.close();
    } catch(Exception e) {
      LogMgr.publishException(e, "Release of a database of driver '%s' failed.", fName);
    }
  }

  /**
   * Shares the driver's monitor with close; calls made from this thread during start re-enter and
   * return at once because fStorage is already set.
   */
  protected synchronized void startDriver() {
    if(fStorage != null)
      return;
    Storage.declareEngine();
    // Creating or opening a database can change the thread's current database; the finally block
    // restores the caller's one.
    ODatabaseRecord vPrevDb = ODatabaseRecordThreadLocal.INSTANCE.getIfDefined();
    Database vDb = new Database(this);
    try {
      boolean vNewDb = !vDb.exists();
      if(vNewDb)
        vDb.create();
      else
        vDb.open(USER, PASSWORD);
      Storage vStorage = (Storage) vDb.getStorage();
      vStorage.setDriver(this);
      migrate(vDb, vStorage, vNewDb);
      // Set only after the migrations succeed, so a failed start leaves the driver unstarted and
      // the next call retries from scratch.
      fStorage = vStorage;
      if(vNewDb) {
        for(IDbLifeCycleListener vListener : fDbLifeCycleListeners)
          vListener.onCreate(vDb);
      }
    } catch(Exception e) {
      // Closes and unregisters the half-opened storage so the next attempt reopens it instead of
      // reusing it.
      fStorage = null;
      if(!vDb.isClosed())
        vDb.close();
      if(vDb.getStorage() != null) {
        vDb.getStorage().close(true, false);
        Orient.instance().unregisterStorage(vDb.getStorage());
      }
      throw LogMgr.wrapMessage(e, "Opening database '%s' in '%s' failed.", fName, fDbPath);
    } finally {
      if(vPrevDb != null)
        ODatabaseRecordThreadLocal.INSTANCE.set(vPrevDb);
      else
        ODatabaseRecordThreadLocal.INSTANCE.remove();
    }
    // Outside the try, so a manager failure propagates without undoing the start; the managers run
    // while the monitor is still held.
    release(vDb);
    for(IStMgr vManager : fManagers.values())
      vManager.onAfterStartDriver();
  }

  /**
   * Applique, dans l'ordre de déclaration, chaque migration dont la version stockée vaut le
   * déclencheur ; une base neuve prend les versions cibles.
   */
  protected void migrate(Database pDb, IStorage pStorage, boolean pNewDb) throws Exception {
    // Order matters: with migrations 1→2 then 2→3 and a stored "1", both run in one pass and "3"
    // is stored. A missing property counts as 0. On a new database only the targets are written.
    for(DbMigrationDef vMigration : fMigrations) {
      String vKey = vMigration.getDbVersionName();
      if(pNewDb) {
        String vCurrent = pStorage.getProperty(vKey);
        if(vCurrent == null || Integer.parseInt(vCurrent) < vMigration.getDbVersionTarget())
          pStorage.setProperty(vKey, Integer.toString(vMigration.getDbVersionTarget()));
      } else {
        String vCurrent = pStorage.getProperty(vKey);
        if((vCurrent != null ? Integer.parseInt(vCurrent) : 0) == vMigration.getDbVersionTrigger()) {
          LogMgr.publishTrace("Migration of database '%s' : %s %d -> %d.", fName, vKey, vMigration.getDbVersionTrigger(), vMigration.getDbVersionTarget());
          vMigration.newTask().migrate(pDb, vMigration);
          // Written after the task returns, so a task that throws leaves the version unchanged and
          // it runs again on the next start.
          pStorage.setProperty(vKey, Integer.toString(vMigration.getDbVersionTarget()));
        }
      }
    }
  }

  @Override
  public synchronized void close() {
    // Repeated calls do nothing until the driver has been started again.
    if(fStorage == null)
      return;
    for(IStMgr vManager : fManagers.values()) {
      try {
        vManager.onBeforeCloseDriver();
      } catch(Exception e) {
        // Logged so that one failing manager does not stop the teardown.
        LogMgr.publishException(e);
      }
    }
    IStorage vStorage = fStorage;
    // Cleared before the pool is emptied, so a database still lent to a thread is closed when it
    // is released rather than pooled.
    fStorage = null;
    synchronized(fPool) {
      for(Database vDb : fPool) {
        try {
          vDb.close();
        } catch(Exception e) {
          LogMgr.publishException(e);
        }
      }
      fPool.clear();
    }
    vStorage.close(true, false);
    Orient.instance().unregisterStorage(vStorage);
  }

  @Override
  public void kill() {
    // Same as close; no extra step.
    close();
  }

  @Override
  public void registerDbLifeCycleListener(IDbLifeCycleListener pListener) {
    fDbLifeCycleListeners.add(pListener);
  }

  @Override
  public void registerStorageTxListener(IStorageTxListener pListener) {
    fStorageTxListeners.add(pListener);
  }

  protected void fireStorageCommit(OTransaction pTx, boolean pEnd) {
    // Listeners are called in registration order; pEnd chooses the end callback, otherwise the
    // start callback.
    for(IStorageTxListener vListener : fStorageTxListeners) {
      if(pEnd)
        vListener.onEndStorageCommit(pTx);
      else
        vListener.onStartStorageCommit(pTx);
    }
  }

  @Override
  public String toString() {
    return "DbDriver[" + fName + " : " + fDbPath + "]";
  }

}
