/*
 * Handles a manager element of a driver configuration by adding one blob storage manager bound to
 * that driver on the root element only; setDbDriver must have been called first.
 */
package eu.velvevo.orient.manager.blob.impl;

import eu.velvevo.orient.init.ManagerLoaderBase;

import org.xml.sax.Attributes;

/**
 * Déclare le gestionnaire de blobs d'un driver : &lt;manager type="...BlobStMgrLoader"/&gt;.
 */
public class BlobStMgrLoader extends ManagerLoaderBase {

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) {
    if(isRootElt())
      fDbDriver.addManager(new BlobStMgr(fDbDriver));
    return true;
  }

}
