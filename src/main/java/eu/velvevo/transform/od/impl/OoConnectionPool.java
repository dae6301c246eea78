package eu.velvevo.transform.od.impl;

import eu.velvevo.commons.initapp.SystemProps;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Donne la connexion au LibreOffice configuré (propriétés système ooHost et ooPort par défaut,
 * sinon 127.0.0.1:2002), un utilisateur à la fois ; elle est rétablie si LibreOffice ne répond
 * plus.
 */
public class OoConnectionPool {

  protected static final OoConnectionPool sPool = new OoConnectionPool();

  protected String fHost = SystemProps.getProperty("ooHost") != null ? SystemProps.getProperty("ooHost") : "127.0.0.1";

  /**
   * Read once when the class loads; a non-integer ooPort fails class initialization.
   */
  protected int fPort = SystemProps.getProperty("ooPort") != null ? Integer.parseInt(SystemProps.getProperty("ooPort")) : 2002;

  protected OoConnection fConnection;

  protected final ReentrantLock fLock = new ReentrantLock();

  public static OoConnectionPool get() {
    return sPool;
  }

  public void setServer(String pHost, int pPort) {
    fLock.lock();
    try {
      fHost = pHost;
      fPort = pPort;
      // Dropped so the next getConnection reconnects to the new server; this waits for the current
      // holder to release.
      fConnection = null;
    } finally {
      fLock.unlock();
    }
  }

  /**
   * À rendre par {@link #releaseConnection(OoConnection)}.
   */
  public OoConnection getConnection() throws Exception {
    fLock.lock();
    try {
      // On success the lock stays held until releaseConnection, which must run on the same thread.
      if(fConnection == null || !fConnection.isAlive())
        fConnection = new OoConnection(fHost, fPort);
      return fConnection;
    } catch(Exception e) {
      // On failure the lock is released here, so the caller must not call releaseConnection.
      fLock.unlock();
      throw e;
    }
  }

  public void releaseConnection(OoConnection pConnection) {
    fLock.unlock();
  }

}
