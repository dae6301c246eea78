package eu.velvevo.orient.recordstruct.link;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.IValue;

import java.util.Collection;

/**
 * Liens inverses tenus par un record : les liens d'une structure qui le visent.
 */
public interface IValueRevLinks<T> extends IValue<T> {

  /**
   * Accès réservés à l'implémentation des liens.
   */
  interface IValueRevLinksInternal<T> extends IValueRevLinks<T> {

    /**
     * Contexte consulté en premier par les liens inverses pour leurs adaptations.
     */
    void setRevLinksContext(IAdaptable pContext);

  }

  /**
   * Holds every link of this structure that targets the record.
   */
  Collection<ILink> getLinks();

  ILink getFirstLink();

  boolean hasAtLeastOneRevLink();

  /**
   * Adding takes a link value. Removal takes any ILink.
   */
  void addRevLink(IValueLink pNewLink);

  void removeRevLink(ILink pOldLink);

}
