package eu.velvevo.commons.util.lang;

/**
 * Un objet qui peut fournir une vue (lui-même ou un autre objet) d'une interface donnée.
 */
public interface IAdaptable {

  /**
   * @return l'objet implémentant pInterface, ou null s'il n'y en a pas.
   */
  <T> T getAdapted(Class<T> pInterface);

}
