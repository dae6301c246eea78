package eu.velvevo.commons.syntax.json;

/**
 * Un objet qui sait s'écrire lui-même (une valeur JSON complète) dans un {@link IJsonSerializer}.
 */
public interface IJsonisable {

  /**
   * Writes exactly one value. Any key is already written by the caller.
   */
  void writeJson(IJsonSerializer pJson);

}
