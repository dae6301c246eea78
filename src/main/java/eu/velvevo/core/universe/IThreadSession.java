package eu.velvevo.core.universe;

/**
 * Un service qui ouvre des ressources propres à chaque thread (base de données...) le temps d'une
 * session de l'univers.
 */
public interface IThreadSession {

  /**
   * Universe starts these in service declaration order and ends them in reverse.
   */
  void startThreadSession();

  void endThreadSession();

}
