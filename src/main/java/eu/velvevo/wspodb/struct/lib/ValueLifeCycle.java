/*
 * Stores a lifecycle state, the date it was set and who set it, as an extension value written in a
 * LIFECYCLE value. updateLc is the setter for all three fields, and copyFrom goes through it too.
 * It marks the value dirty so the owning record is rewritten. writeValue and initFromStream share
 * the field order state, date, author.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueLifeCycle;

/**
 * Extension d'une source : l'état de son cycle de vie, sa date et son auteur.
 */
public class ValueLifeCycle extends ValueUpdatableAbstract<ValueLifeCycle> implements IValueLifeCycle, IValueInitable {

  /**
   * Before any update the state is the empty string, the date is -1 and fLcBy is null.
   */
  protected String fLcState = "";

  protected long fLcDate = -1;

  protected String fLcBy;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.LIFECYCLE;
  }

  @Override
  public ValueLifeCycle getPojo() {
    return this;
  }

  @Override
  public String getLcState() {
    return fLcState;
  }

  @Override
  public long getLcDate() {
    return fLcDate;
  }

  @Override
  public String getLcBy() {
    return fLcBy;
  }

  @Override
  public void updateLc(String pNewState, long pDate, String pBy, Object... pOptions) {
    // A null state is stored as an empty string, the same as the initial value. pOptions is not
    // read here.
    fLcState = pNewState != null ? pNewState : "";
    fLcDate = pDate;
    fLcBy = pBy;
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueLifeCycle>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueLifeCycle vFrom = (ValueLifeCycle) pFromValue;
    // Going through updateLc keeps the null-to-empty rule and sets the dirty flag. The cast throws
    // if pFromValue is not a ValueLifeCycle.
    updateLc(vFrom.fLcState, vFrom.fLcDate, vFrom.fLcBy);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.LIFECYCLE, 32);
    // The order state, date, author must match initFromStream; the date uses the dynamic-length
    // long form on both sides.
    pWriter.addAsString(fLcState);
    pWriter.addAsLongDynLength(fLcDate);
    pWriter.addAsString(fLcBy);
    pWriter.endValue(WspOdbTypes.LIFECYCLE);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fLcState = pReader.getAsString();
    fLcDate = pReader.getAsLongDynLength();
    fLcBy = pReader.getAsString();
    // A value loaded from the database starts clean; one read from any other stream starts dirty.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
