/*
 * Resolves every blob path against the root set by setBlobRoot, which every lookup and delete
 * needs to have been set. Deleting removes the resolved file, asking for a new path always throws,
 * and start, sync, close and the integrity check do nothing.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ancien dossier de blobs ("blobs", avec son fichier "~blobsMeta"), gardé en lecture : ses blobs
 * sont lus et supprimés par leur chemin relatif au dossier ; il ne crée pas de nouveaux blobs.
 */
public class BlobProviderOld implements IBlobProvider {

  protected Path fBlobRoot;

  public void setBlobRoot(Path pBlobRoot) {
    fBlobRoot = pBlobRoot;
  }

  @Override
  public void startProvider(BlobStMgr pBlobStMgr) {
  }

  @Override
  public String newBlobPath() {
    throw new ScException("No new blob in the old blobs folder : " + fBlobRoot);
  }

  @Override
  public boolean deleteBlobPath(String pPath) {
    try {
      // An absent file gives false, so a BlobProviderSet goes on to its next provider; I/O errors
      // are logged as warnings and also give false.
      return Files.deleteIfExists(getBlob(pPath));
    } catch(IOException e) {
      LogMgr.publishException(e, "Delete blob failed : " + pPath, ILogMsg.LogType.Warning);
      return false;
    }
  }

  @Override
  public Path getBlob(String pPath) {
    // Never null, so in a BlobProviderSet any provider added after this one is never asked to
    // resolve a path.
    return fBlobRoot.resolve(pPath);
  }

  @Override
  public void forceSynch() {
  }

  @Override
  public ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    return null;
  }

  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    // The root is listed for every usage, creating the list if none was passed in.
    if(pList == null)
      pList = new ArrayList<>();
    pList.add(fBlobRoot);
    return pList;
  }

  @Override
  public void closeProvider() {
  }

  @Override
  public void deleteProvider() {
    PathUtils.deletePath(fBlobRoot);
  }

}
