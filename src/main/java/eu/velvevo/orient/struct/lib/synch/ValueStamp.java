/*
 * Holds a millisecond stamp as a record value. initFromPojo or initFromStream fills it.
 * updateTouchStamp advances it and marks the owning record dirty. writeValue stores it as one
 * dynamic-length long inside a synch.stamp value.
 */
package eu.velvevo.orient.struct.lib.synch;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

/**
 * Marque de modification : un instant en ms, qui croît strictement à chaque updateTouchStamp. Une
 * marque neuve vaut l'instant de sa création.
 */
public class ValueStamp extends ValueUpdatableAbstract<Long> implements IValueInitable {

  protected long fStamp;

  @Override
  public IStruct<?> getStruct() {
    return SynchTypes.STAMP;
  }

  @Override
  public Long getPojo() {
    return fStamp;
  }

  public void updateTouchStamp() {
    // Taking the max with the previous stamp plus one keeps stamps strictly increasing even when
    // the clock stalls or goes back. For example, a stamp of 1000 touched at clock 990 becomes
    // 1001.
    fStamp = Math.max(System.currentTimeMillis(), fStamp + 1);
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Long>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    fStamp = ((Number) pFromValue.getPojo()).longValue();
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(SynchTypes.STAMP, 10);
    pWriter.addAsLongDynLength(fStamp);
    pWriter.endValue(SynchTypes.STAMP);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStamp = pReader.getAsLongDynLength();
    // Only a value read from the database starts clean. One read from any other stream is still
    // marked to be persisted.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo == null)
      fStamp = System.currentTimeMillis();
    else if(pPojo instanceof Number)
      fStamp = ((Number) pPojo).longValue();
    else
      throw new ConversionException(pStruct, pPojo);
  }

}
