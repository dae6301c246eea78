package com.velvevo.src.feature.alternateurl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.aspect.ISrcAspectDef;
import com.velvevo.src.aspect.SrcAspectDef;

import eu.velvevo.commons.util.collector.IDatasCollector;

/**
 * Accès à un contenu par une autre voie que la source : son chemin sur le système de fichiers.
 */
public class SrcFeatureAlternateUrl {

  /** Aspect donnant le chemin du fichier (String), pour un contenu stocké localement. */
  public static final ISrcAspectDef<String> FILEPATH_ASPECT_TYPE = new SrcAspectDef<>(String.class);

  /**
   * Key under which fillFields stores the path; the value may be null.
   */
  public static final String FIELD_filePath = "filePath";

  /**
   * @return le chemin du fichier, ou null si le contenu n'est pas un fichier local.
   */
  public static String getFilePath(ISrcContent pContent) {
    return pContent.getAspect(FILEPATH_ASPECT_TYPE);
  }

  public static void fillFields(ISrcContent pContent, IDatasCollector pFieldsToCollect) {
    // Sets the field even when the path is null, so the collector always receives the key.
    pFieldsToCollect.setData(FIELD_filePath, getFilePath(pContent));
  }

}
