package com.velvevo.src.feature.streams;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lecture et écriture des contenus.
 */
public class SrcFeatureStreams {

  /**
   * Remplace le contenu par pIn, puis ferme pIn.
   */
  public static void writeFrom(ISrcContent pContent, InputStream pIn) throws Exception {
    try(OutputStream vOut = pContent.newOutputStream(false)) {
      StreamUtils.write(pIn, vOut);
    }
  }

}
