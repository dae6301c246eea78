/*
 * Holds the File that a LibreOffice transformation writes to and turns it into a file URL; only
 * File results are accepted.
 */
package eu.velvevo.transform.od.impl;

import eu.velvevo.src.transform.TfmParams;

import java.io.File;

/**
 * Résultat d'une transformation OpenDocument : un fichier écrit par LibreOffice.
 */
public class OoRes {

  protected File fFile;

  public OoRes(Object pRes) {
    fFile = (File) pRes;
  }

  public static boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }

  public String getInternalOoUri(OoConnection pConnection) throws Exception {
    return fFile.getAbsoluteFile().toURI().toString().replaceFirst("^file:/+", "file:///");
  }

}
