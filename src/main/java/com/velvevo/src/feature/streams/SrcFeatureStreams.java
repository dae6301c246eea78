package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.StreamUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Lecture et écriture des contenus.
 */
public class SrcFeatureStreams {

  /**
   * Remplace le contenu par pIn, puis ferme pIn.
   */
  public static void writeFrom(ISrcContent pContent, InputStream pIn) throws Exception {
    // The output is opened unbuffered and closed by try-with-resources, also when the copy throws.
    try(OutputStream vOut = pContent.newOutputStream(false)) {
      StreamUtils.write(pIn, vOut);
    }
  }

  /**
   * Écrit le contenu dans pOut, fermé ensuite si pCloseOut.
   */
  public static void writeTo(ISrcContent pContent, OutputStream pOut, boolean pCloseOut) throws Exception {
    try {
      // pOut is closed in finally only when pCloseOut is set, even if opening or copying the
      // content fails.
      StreamUtils.write(pContent.newInputStream(false), pOut);
    } finally {
      if(pCloseOut)
        pOut.close();
    }
  }

  public static Reader newReader(ISrcContent pContent, String pCharset) throws Exception {
    // The caller must close the returned reader, which closes the content stream. An unknown
    // charset name throws UnsupportedEncodingException.
    return new InputStreamReader(pContent.newInputStream(false), pCharset);
  }

}
