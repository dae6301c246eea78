/*
 * Wraps a string array that is never written to once set: copy hands back the same instance and
 * copyFrom shares the source's array. The stream holds the element count followed by each string.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * Un tableau de chaines, non modifiable : une modification crée une nouvelle valeur.
 */
public class ValueArrayString implements IValue<String[]>, IValueInitable {

  /**
   * Shared instance over a zero-length array.
   */
  public static final ValueArrayString EMPTY = new ValueArrayString(new String[0]);

  protected String[] fPojo;

  public ValueArrayString() {
  }

  public ValueArrayString(String[] pPojo) {
    fPojo = pPojo;
  }

  @Override
  public String[] getPojo() {
    return fPojo;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.ARRAY_STRING;
  }

  @Override
  public IValue<String[]> copy(IValueOwnerAware pOwner, CopyObjective pObjective) {
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<String[]>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The array reference is taken over, not cloned; the source must be a ValueArrayString.
    fPojo = ((ValueArrayString) pFromValue).fPojo;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // fPojo must be set first, by the array constructor or one of the init methods; the default
    // constructor leaves it null.
    pWriter.startValue(TypesBase.ARRAY_STRING, 16 * fPojo.length);
    pWriter.addAsIntDynLength(fPojo.length);
    for(String vString : fPojo)
      pWriter.addAsString(vString);
    pWriter.endValue(TypesBase.ARRAY_STRING);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fPojo = new String[pReader.getAsIntDynLength()];
    for(int i = 0; i < fPojo.length; i++)
      fPojo[i] = pReader.getAsString();
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null && !(pPojo instanceof String[]))
      throw new ConversionException(pStruct, pPojo);
    // A null pojo becomes a new empty array, not EMPTY's; anything that is not a String[], such as
    // a List of strings, raises ConversionException.
    fPojo = pPojo != null ? (String[]) pPojo : new String[0];
  }

}
