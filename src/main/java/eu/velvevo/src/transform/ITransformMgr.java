package eu.velvevo.src.transform;

/**
 * Donne la transformation déclarée pour le code transform= de paramètres.
 */
public interface ITransformMgr {

  /**
   * @return null si aucune transformation n'est déclarée pour ce code.
   */
  ITransform getTransform(TfmParams pParams);

}
