package eu.velvevo.wsp.res.impl;

import eu.velvevo.wsp.pack.IPackMgr;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the workspace engine: resources given by key, each a local folder.
 */
public class ResMgrStatic implements IPackMgr {

  protected final Map<String, File> fFolders = new ConcurrentHashMap<>();

  /**
   * Adds (or replaces) the resources of pKeyResMap: key, path of the folder.
   */
  public void initMgr(Properties pKeyResMap) {
    for(Map.Entry<Object, Object> vRes : pKeyResMap.entrySet())
      fFolders.put(vRes.getKey().toString(), new File(vRes.getValue().toString()));
  }

  @Override
  public File getResFolder(String pResKey) {
    return fFolders.get(pResKey);
  }

}
