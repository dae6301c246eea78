package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IDbManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gestionnaire des blobs d'une base : création (newBlob), lecture par chemin et comptage des
 * références, différé à la validation dans une transaction.
 */
public interface IBlobDbMgr extends IDbManager {

  @Override
  IBlobStMgr getStorageManager();

  InputStream getInputStream(String pBlobPath) throws IOException;

  long getLength(String pBlobPath);

  IBlobBuilder newBlob() throws IOException;

  /**
   * @return le fichier local du blob.
   */
  File getFile(String pBlobPath);

  /**
   * Inside a transaction, the change waits for commit, and a rollback discards it.
   */
  void incrementRef(String pPath, byte[] pDigest);

  /**
   * When the count reaches zero, the path leaves the index and its file is trashed.
   */
  void decrementRef(String pPath, byte[] pDigest);

}
