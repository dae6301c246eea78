/*
 * Combines several blob providers into one. Lifecycle, sync and delete calls go to each
 * sub-provider in the order they were added. Path lookups and deletions stop at the first provider
 * that answers. New paths come from the provider marked as main, and the integrity check keeps the
 * most severe result among the providers.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.orient.manager.blob.impl.BlobStMgr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Ensemble de providers : les nouveaux blobs vont au provider principal, un chemin est résolu par
 * le premier provider qui le connaît.
 */
public class BlobProviderSet implements IBlobProvider {

  protected final List<IBlobProvider> fSubProviders = new ArrayList<>();

  /**
   * The last provider added with pMain true wins; newBlobPath needs one to have been marked.
   */
  protected IBlobProvider fMainProvider;

  /**
   * @param pMain true pour le provider des nouveaux blobs.
   */
  public void addSubProvider(IBlobProvider pProvider, boolean pMain) {
    fSubProviders.add(pProvider);
    if(pMain)
      fMainProvider = pProvider;
  }

  @Override
  public void startProvider(BlobStMgr pBlobStMgr) {
    for(IBlobProvider vProvider : fSubProviders)
      vProvider.startProvider(pBlobStMgr);
  }

  @Override
  public String newBlobPath() {
    return fMainProvider.newBlobPath();
  }

  @Override
  public boolean deleteBlobPath(String pPath) {
    // Stops at the first provider that owns the path and deleted it; false when none did.
    for(IBlobProvider vProvider : fSubProviders) {
      if(vProvider.deleteBlobPath(pPath))
        return true;
    }
    return false;
  }

  @Override
  public Path getBlob(String pPath) {
    // The order of addition decides which provider answers when several accept the same path.
    for(IBlobProvider vProvider : fSubProviders) {
      Path vBlob = vProvider.getBlob(pPath);
      if(vBlob != null)
        return vBlob;
    }
    return null;
  }

  @Override
  public void forceSynch() {
    for(IBlobProvider vProvider : fSubProviders)
      vProvider.forceSynch();
  }

  /**
   * @return la plus grave des gravités des providers.
   */
  @Override
  public ILogMsg.LogType checkDatasIntegrity(List<LogMsg> pMsgs) {
    ILogMsg.LogType vResult = null;
    for(IBlobProvider vProvider : fSubProviders) {
      ILogMsg.LogType vType = vProvider.checkDatasIntegrity(pMsgs);
      // Enum compareTo follows declaration order, so the constant declared later counts as more
      // severe; results null, X, null give X.
      if(vType != null && (vResult == null || vType.compareTo(vResult) > 0))
        vResult = vType;
    }
    return vResult;
  }

  @Override
  public List<Path> listRootFolders(List<Path> pList, ERootFolderUsage pUsage) {
    // The same list is passed on through each provider, so all their roots end up together; it
    // stays null if none adds anything.
    for(IBlobProvider vProvider : fSubProviders)
      pList = vProvider.listRootFolders(pList, pUsage);
    return pList;
  }

  @Override
  public void closeProvider() {
    for(IBlobProvider vProvider : fSubProviders)
      vProvider.closeProvider();
  }

  @Override
  public void deleteProvider() {
    for(IBlobProvider vProvider : fSubProviders)
      vProvider.deleteProvider();
  }

}
