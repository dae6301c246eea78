package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Un lien d'un record (le linker) vers un autre (le linked), vu depuis le linker (valeur de lien)
 * ou depuis le linked (lien inverse).
 */
public interface ILink extends IAdaptable {

  /**
   * The linker holds the link value. The linked holds the reverse link.
   */
  ORID getLinkerId();

  <V extends IValue<?>> IRecordStruct<V> getLinker();

  ORID getLinkedId();

  <V extends IValue<?>> IRecordStruct<V> getLinked();

  /**
   * @return la valeur de lien portée par le linker, null si elle n'y est plus.
   */
  IValueLink getLinkValueInLinker();

  String getLinkKey();

  <RET extends IValue<?>> RET getLinkProperties();

  /**
   * Only a bidirectional link has reverse links in the linked. IStructLink gives null for their
   * structure otherwise.
   */
  boolean isBiDirectional();

  boolean isLinkedIsSlave();

  /**
   * @return ce qu'il faut faire du lien quand le linked est supprimé.
   */
  IValueLink.OnLinkedDeletion onLinkedDeletion();

  /**
   * @return les liens inverses du linked qui contiennent ce lien.
   */
  IValueRevLinks<?> getRevLinksValueInLinked();

  /**
   * @return true si pLink est l'autre face de ce lien (même structure de liens inverses).
   */
  boolean isLinkValueBindedWith(ILink pLink);

}
