package eu.velvevo.orient.recordstruct;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;

/**
 * Une valeur de l'arbre porté par un {@link IRecordStruct}. Sa structure ({@link IStruct}) la crée,
 * la lit et l'identifie dans le flux.
 */
public interface IValue<T> extends IAdaptable {

  /**
   * But d'une copie : forMove quand la copie remplace l'original (qui est abandonné), forCopy sinon,
   * forDuplicate pour une copie qui devient une source à part entière.
   */
  enum CopyObjective {
    forCopy, forMove, forDuplicate
  }

  /**
   * Étape de persistance du record propriétaire.
   */
  enum PersistEvent {
    beforeCreate, beforeUpdate, beforeDelete
  }

  T getPojo();

  IStruct<?> getStruct();

  /**
   * @return une nouvelle valeur de même structure, possédée par pOwner, copie de celle-ci.
   */
  IValue<T> copy(IValueOwnerAware pOwner, CopyObjective pObjective);

  <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective);

  /**
   * Must bracket its data with startValue and endValue of its struct, in the order StructReader
   * reads it back.
   */
  void writeValue(IStructWriter pWriter);

  /**
   * Par défaut, visite cette seule valeur.
   */
  default IValueVisitor.Result accept(IValueVisitor pVisitor) {
    // returnResult keeps a skipSubValues from this visitor from ending the parent's walk.
    return pVisitor.visitValue(this).returnResult();
  }

  default void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
  }

  /**
   * Appelé avant l'écriture ou la suppression du record ; pRemovedValue indique que la valeur
   * disparaît (record supprimé ou valeur retirée de son propriétaire).
   */
  default void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
  }

  @Override
  default <A> A getAdapted(Class<A> pInterface) {
    // Adapts to nothing by default, so callers must handle null.
    return null;
  }

}
