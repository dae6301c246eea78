package eu.velvevo.orient.recordstruct.value;

import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;

import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;

/**
 * Base des valeurs modifiables : elles connaissent leur propriétaire, et une modification
 * (setDirty) marque aussi leur record. Une valeur nouvelle est à persister.
 */
public abstract class ValueUpdatableAbstract<T> implements IValue<T>, IValueOwnerAware {

  protected IValueOwnerAware fOwner;

  /**
   * Vrai tant qu'une valeur nouvelle ou modifiée n'est pas persistée ; une valeur lue de la base
   * ne l'est pas.
   */
  protected boolean fDirty = true;

  protected ValueUpdatableAbstract() {
  }

  protected ValueUpdatableAbstract(IValueOwnerAware pOwner) {
    fOwner = pOwner;
  }

  public void setOwner(IValueOwnerAware pOwner) {
    fOwner = pOwner;
  }

  public void setDirty() {
    fDirty = true;
    IRecordStruct<?> vRecord = getMainRecord();
    if(vRecord != null)
      vRecord.setDirty();
  }

  /**
   * @return la base ouverte pour ce thread.
   */
  public IDatabase getDb() {
    return (IDatabase) ODatabaseRecordThreadLocal.INSTANCE.get();
  }

  public IRecordStruct<IValue<?>> getRecord() {
    return getMainRecord();
  }

  /**
   * Null when the value has no owner. setDirty then only marks the value itself, since there is no
   * record to mark.
   */
  @Override
  public IRecordStruct<IValue<?>> getMainRecord() {
    return fOwner != null ? fOwner.getMainRecord() : null;
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue<?> pValue, Object pParams) {
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IValue<T> copy(IValueOwnerAware pOwner, CopyObjective pObjective) {
    // The copy is built from this value's structure for the new owner, then filled by copyFrom, so
    // each subclass's copyFrom must take over all of its data.
    IValue<T> vCopy = (IValue<T>) getStruct().toValue(null, pOwner);
    vCopy.copyFrom(this, pObjective);
    return vCopy;
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Clears the dirty flag at every persist step, including for a removed value.
    fDirty = false;
  }

}
