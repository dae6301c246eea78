package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;

import java.nio.file.Path;

/**
 * Neither method normalizes its path; the caller must pass an absolute path with no '.' or '..'.
 */
public class PathMiniFactory {

  /**
   * @param pPath un chemin normalisé (absolu, sans '.' ni '..').
   */
  public static ISrcContent newContentFromNormalizedPath(Path pPath) {
    return new PathMiniSrcContent(pPath);
  }

  /**
   * @param pPath un chemin normalisé (absolu, sans '.' ni '..').
   */
  public static ISrcNode newNodeFromNormalizedPath(Path pPath) {
    return new PathMiniSrcNode(pPath);
  }

}
