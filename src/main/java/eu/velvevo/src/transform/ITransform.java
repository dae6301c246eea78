package eu.velvevo.src.transform;

import java.net.URL;

/**
 * Une transformation d'une source (fichier, flux, src...) vers un résultat, pilotée par ses
 * paramètres ({@link TfmParams}).
 */
public interface ITransform {

  /**
   * pSrc and pRes are meant to be of classes that isSrcAllowed and isResAllowed accept for the
   * same parameters.
   */
  void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception;

  boolean isSrcAllowed(Class pClassSrc, TfmParams pParams);

  boolean isResAllowed(Class pClassRes, TfmParams pParams);

  /**
   * The MIME type and the file extension can depend on the parameters, such as the output format.
   */
  String getMimeType(TfmParams pParams) throws Exception;

  String getFileExtension(TfmParams pParams) throws Exception;

  /** Le code de la transformation (valeur du paramètre transform=). */
  String getTransformCode();

  /**
   * Configuration d'une transformation par son gestionnaire : code et propriétés déclarées.
   */
  interface ITransformInternal extends ITransform {

    void setTransformCode(String pCode);

    void setTransformProperty(String pKey, String pValue);

    void setTransformProperty(String pKey, URL pValue);

  }

}
