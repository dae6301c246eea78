package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.orient.recordstruct.IStruct;

/**
 * Structure d'un type de lien.
 */
public interface IStructLink<V extends IValueLink> extends IStruct<V> {

  /**
   * When false, getRevLinksStruct returns null.
   */
  boolean isBidirectional();

  /**
   * @return la structure des liens inverses tenus par le linked, null si le lien n'est pas
   *         bidirectionnel.
   */
  IStruct<? extends IValueRevLinks<?>> getRevLinksStruct();

  IValueLink.OnLinkedDeletion onLinkedDeletion();

  boolean isLinkedIsSlave();

}
