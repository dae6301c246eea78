package eu.velvevo.src.impl.path.mini;

import com.velvevo.src.ISrcNode;

import java.nio.file.Path;

/**
 * Un PathMiniSrcContent placé dans l'arborescence de son Path ; son URI est celle du Path.
 */
public class PathMiniSrcNode extends PathMiniSrcContent implements ISrcNode {

  protected PathMiniSrcNode(Path pCanonicalPath) {
    super(pCanonicalPath);
  }

  @Override
  public String getSrcUri() {
    // Path.toUri gives an absolute URI, so two nodes over the same path share one URI.
    return fPath.toUri().toString();
  }

  @Override
  public ISrcNode findNodeChild(String pName) {
    // The child is fPath.resolve(pName) as is; nothing here checks it or tests that it exists.
    return new PathMiniSrcNode(fPath.resolve(pName));
  }

  @Override
  public String toString() {
    return getSrcUri();
  }

}
