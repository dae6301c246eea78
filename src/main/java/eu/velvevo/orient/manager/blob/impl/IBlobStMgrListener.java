package eu.velvevo.orient.manager.blob.impl;

import java.io.File;

/**
 * Prévenu de l'ajout d'un fichier de blob et avant sa suppression.
 */
public interface IBlobStMgrListener {

  void onAddBlob(File pBlob);

  /**
   * Called before the file is removed, so the file can still be read here.
   */
  void onDeleteBlob(File pBlob);

}
