package eu.velvevo.orient.manager.blob;

import eu.velvevo.orient.manager.IStMgr;
import eu.velvevo.orient.manager.blob.provider.IBlobProvider;

/**
 * Gestionnaire de storage des blobs (fichiers dédoublonnés par digest, comptés par références).
 */
public interface IBlobStMgr extends IStMgr {

  IBlobProvider getBlobProvider();

}
