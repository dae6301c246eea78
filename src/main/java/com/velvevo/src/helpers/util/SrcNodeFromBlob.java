/*
 * In-memory file node over a BlobBytes. Status is always 1, and size, content type and input
 * streams come from the blob. Everything else is inherited from SrcNodeNull.
 */
package com.velvevo.src.helpers.util;

import eu.velvevo.commons.stream.bytes.BlobBytes;

import java.io.InputStream;

/**
 * Un fichier dont le contenu est un blob en mémoire.
 */
public class SrcNodeFromBlob extends SrcNodeNull {

  protected BlobBytes fBlob;

  /**
   * Set when the node is built, so that instant serves as its modification date.
   */
  protected long fLastModif = System.currentTimeMillis();

  public SrcNodeFromBlob(BlobBytes pBlob) {
    fBlob = pBlob;
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public long getContentSize() {
    return fBlob.getLength();
  }

  @Override
  public String getContentType() {
    return fBlob.getContentType();
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  @Override
  public InputStream newInputStream(boolean pEnsureBuffered) {
    return fBlob.getInputStream(pEnsureBuffered);
  }

}
