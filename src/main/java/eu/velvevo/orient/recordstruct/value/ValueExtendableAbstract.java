package eu.velvevo.orient.recordstruct.value;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Valeur extensible : après ses propres données, elle écrit une valeur d'extension (la valeur nulle
 * si elle n'en a pas), relue, visitée et prévenue avec elle. Elle est son propre pojo.
 */
public abstract class ValueExtendableAbstract<T> extends ValueUpdatableAbstract<T> {

  protected IValue<?> fExtension;

  protected ValueExtendableAbstract() {
  }

  protected ValueExtendableAbstract(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public T getPojo() {
    // The value itself is the pojo.
    return (T) this;
  }

  /**
   * The owner record is the main record.
   */
  public IRecordStruct<IValue<?>> getOwnerRecord() {
    return getMainRecord();
  }

  /**
   * Les données sont lues entièrement par initFromStream : rien n'est différé.
   */
  protected void unmarshall() {
  }

  protected void writeExtandable(IStructWriter pWriter) {
    // Writes the null value when there is no extension, so the reader always finds an entry at
    // this point.
    pWriter.addAsValueOrNull(fExtension);
  }

  protected void readExtandable(StructReader pReader) {
    // Subclasses must call this at the same point where they call writeExtandable.
    fExtension = pReader.getAsValueOrNull();
  }

  protected IValueVisitor.Result acceptExtandable(IValueVisitor pVisitor) {
    // With no extension, the visit simply moves on.
    return fExtension != null ? fExtension.accept(pVisitor) : IValueVisitor.Result.gotoNext;
  }

  protected void onEventExtandable(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if(fExtension != null)
      fExtension.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The value's own persist step runs first, then the extension's, with the same removed flag.
    super.onPersist(pStep, pRecord, pRemovedValue);
    if(fExtension != null)
      fExtension.onPersist(pStep, pRecord, pRemovedValue);
  }

}
