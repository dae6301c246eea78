package eu.velvevo.orient.recordstruct.link;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Valeur de lien, portée par le linker. Les setters renvoient false si le type de lien ne gère pas
 * la propriété.
 */
public interface IValueLink extends ILink, IValue<ILink> {

  /**
   * Effet de la suppression du linked sur le lien.
   */
  enum OnLinkedDeletion {
    /** Le lien reste (il pointe alors un record absent). */
    noAction,
    /** La valeur de lien est retirée du linker. */
    removeLink,
    /** Le linker est supprimé. */
    deleteLinker
  }

  /**
   * Accès réservés à l'implémentation des liens.
   */
  interface IValueLinkInternal extends IValueLink {
  }

  @Override
  IStructLink<? extends IValueLink> getStruct();

  /**
   * Each setter returns false when the link type does not handle that property.
   */
  boolean setBiDirectional(boolean pIsBiDir);

  /**
   * Sets only the id. setLinked takes the record itself.
   */
  void setLinkedId(ORID pLinkedRid);

  void setLinked(IRecordStruct<? extends IValue<?>> pLinked);

  boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave);

  boolean setOnLinkedDeletion(OnLinkedDeletion pOnLinkedDeletion);

  boolean setLinkTypeName(String pName);

  boolean setLinkKey(String pKey);

  boolean setLinkProperties(IValue<?> pProperties);

  /**
   * Retire cette valeur de son propriétaire.
   * 
   * @return true si elle a été retirée.
   */
  boolean removeValue();

}
