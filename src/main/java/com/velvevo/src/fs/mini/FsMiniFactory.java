package com.velvevo.src.fs.mini;

import com.velvevo.src.ISrcNode;

import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.File;
import java.nio.file.Paths;

/**
 * Noeuds src sur le système de fichiers.
 */
public class FsMiniFactory {

  /**
   * @param pReadOnly non distingué par cette implémentation.
   */
  public static ISrcNode newNodeFromPath(String pPath, boolean pReadOnly) {
    // A relative path resolves against the working directory. normalize() drops "." and ".."
    // without following links.
    return PathMiniFactory.newNodeFromNormalizedPath(Paths.get(pPath).toAbsolutePath().normalize());
  }

  /**
   * @param pReadOnly non distingué par cette implémentation.
   */
  public static ISrcNode newNodeFromCanonicalFile(File pFile, boolean pReadOnly) {
    // The path is taken as is, so pFile must already be absolute and normalized.
    return PathMiniFactory.newNodeFromNormalizedPath(pFile.toPath());
  }

}
