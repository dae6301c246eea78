package eu.velvevo.wspodb.struct;

import eu.velvevo.wspodb.struct.lib.ValueScId;

/**
 * Une source identifiée par un scId (le code d'un atelier pour sa racine).
 */
public interface IValueSrcContentId<T> extends IValueSrcContent<T> {

  /**
   * @return l'extension scId, null si la source n'en a pas.
   */
  ValueScId getScId();

}
