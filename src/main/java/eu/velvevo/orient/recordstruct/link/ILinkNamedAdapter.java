package eu.velvevo.orient.recordstruct.link;

/**
 * Nom d'un lien, pour les liens inverses rangés par nom.
 */
public interface ILinkNamedAdapter {

  /**
   * Key under which reverse links are grouped by name.
   */
  String getLinkName();

}
