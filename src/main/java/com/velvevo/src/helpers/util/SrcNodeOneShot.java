/*
 * File node over an already-open InputStream whose length, date and content type are supplied by
 * the caller; status is always 1.
 */
package com.velvevo.src.helpers.util;

import java.io.InputStream;

/**
 * Un fichier dont le contenu est un flux déjà ouvert, qui ne se lit qu'une fois.
 */
public class SrcNodeOneShot extends SrcNodeNull {

  protected InputStream fStream;

  protected long fLength;

  protected long fLastModif;

  protected String fContentType;

  public SrcNodeOneShot(InputStream pStream, long pLength, long pLastModif, String pContentType) {
    fStream = pStream;
    fLength = pLength;
    fLastModif = pLastModif;
    fContentType = pContentType;
  }

  @Override
  public int getContentStatus() {
    return 1;
  }

  @Override
  public long getContentSize() {
    return fLength;
  }

  @Override
  public String getContentType() {
    return fContentType;
  }

  @Override
  public long getLastModif() {
    return fLastModif;
  }

  /**
   * Synchronized so only one caller can receive the stream. The first call hands it over and
   * clears fStream, and every later call throws IllegalStateException. The stream then belongs to
   * that caller.
   */
  @Override
  public synchronized InputStream newInputStream(boolean pEnsureBuffered) throws Exception {
    if(fStream == null)
      throw new IllegalStateException("Content already read.");
    InputStream vStream = fStream;
    fStream = null;
    return vStream;
  }

}
