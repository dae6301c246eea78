/*
 * Stores a record identifier as a mutable value: the class is itself an ORecordId, so its cluster
 * id and cluster position are the value's whole state. writeValue puts the cluster id and then the
 * position into the stream, initFromStream reads them back in that order, and initFromPojo and
 * copyFrom overwrite the same two fields from another ORID.
 */
package eu.velvevo.orient.recordstruct.lib.base;

import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Un identifiant de record (modifiable) ; son pojo en est une copie.
 */
public class ValueRID extends ORecordId implements IValue<ORID>, IValueInitable {

  public ValueRID() {
  }

  public ValueRID(ORID pRid) {
    super(pRid);
  }

  @Override
  public ORID getPojo() {
    // Returns ORecordId.copy() rather than this, so a caller who changes the returned id leaves
    // this value untouched.
    return copy();
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.RID;
  }

  @Override
  public IValue<ORID> copy(IValueOwnerAware pOwner, CopyObjective pObjective) {
    // Owner and objective are ignored; the new ValueRID is built from this id through the
    // ORecordId copy constructor.
    return new ValueRID(this);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ORID>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Works for any source whose pojo is an ORID; any other pojo type fails on this cast.
    copyFrom((ORID) pFromValue.getPojo());
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.RID, 12);
    pWriter.addAsIntDynLength(clusterId);
    pWriter.addAsLongDynLength(clusterPosition.longValue());
    pWriter.endValue(TypesBase.RID);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Read in the same order writeValue writes: cluster id first, then position as a long; pLen is
    // not used.
    clusterId = pReader.getAsIntDynLength();
    clusterPosition = OClusterPositionFactory.INSTANCE.valueOf(pReader.getAsLongDynLength());
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A null pojo clears the id through ORecordId.reset() instead of raising a
    // ConversionException.
    if(pPojo == null)
      reset();
    else if(pPojo instanceof ORID)
      copyFrom((ORID) pPojo);
    else
      throw new ConversionException(pStruct, pPojo);
  }

}
