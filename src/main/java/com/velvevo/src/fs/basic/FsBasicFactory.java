package com.velvevo.src.fs.basic;

import com.velvevo.src.ISrcNode;
import com.velvevo.src.fs.mini.FsMiniFactory;

import java.io.File;

/**
 * Noeuds src sur le système de fichiers, en lecture et écriture.
 */
public class FsBasicFactory {

  public static ISrcNode newNodeFromCanonicalFile(File pFile) {
    // This passes pReadOnly as false. The file's path is used without normalization.
    return FsMiniFactory.newNodeFromCanonicalFile(pFile, false);
  }

}
