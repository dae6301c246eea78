package eu.velvevo.commons.security;

/**
 * Contrôle des URLs que le serveur peut appeler.
 */
public interface IUrlSecurityCtrl {

  /**
   * @param pMethod méthode HTTP, ou null pour une simple lecture.
   * @return TRUE si la requête est permise.
   */
  Boolean isRequestable(String pUrl, String pMethod);

}
