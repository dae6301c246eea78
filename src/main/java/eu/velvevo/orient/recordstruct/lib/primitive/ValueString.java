/*
 * Holds a possibly null string, filled from the stream, from any pojo through toString, or from
 * another value's pojo.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Une chaine.
 */
public class ValueString implements IValue<String>, IValueInitable {

  protected String fPojo;

  public ValueString() {
  }

  public ValueString(String pPojo) {
    fPojo = pPojo;
  }

  @Override
  public String getPojo() {
    return fPojo;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.STRING;
  }

  @Override
  public IValue<String> copy(IValueOwnerAware pOwner, CopyObjective pObjective) {
    // Builds a new instance; owner and objective play no part.
    return new ValueString(fPojo);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    Object vPojo = pFromValue.getPojo();
    // Any pojo type is accepted: an Integer 42 becomes "42", a null pojo gives null.
    fPojo = vPojo != null ? vPojo.toString() : null;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The second argument is the length plus 2, e.g. 5 for "abc", or 1 for null.
    pWriter.startValue(TypesBase.STRING, fPojo != null ? fPojo.length() + 2 : 1);
    pWriter.addAsString(fPojo);
    pWriter.endValue(TypesBase.STRING);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fPojo = pReader.getAsString();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A Long 7 is stored as "7"; null stays null.
    fPojo = pPojo != null ? pPojo.toString() : null;
  }

  @Override
  public String toString() {
    // Returns null when no string is set.
    return fPojo;
  }

}
