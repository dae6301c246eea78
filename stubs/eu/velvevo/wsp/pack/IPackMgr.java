package eu.velvevo.wsp.pack;

import java.io.File;

/**
 * Stand-in for the workspace engine: the packs of workspace types and their resources.
 */
public interface IPackMgr {

  /**
   * @return the folder of the resource of this key, or null if no accepted pack has it.
   */
  File getResFolder(String pResKey);

}
