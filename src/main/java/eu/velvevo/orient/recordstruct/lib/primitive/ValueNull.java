/*
 * Provides one shared value whose pojo is null, written to the stream as an empty NULL entry.
 */
package eu.velvevo.orient.recordstruct.lib.primitive;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.types.TypesBase;

/**
 * La valeur nulle (singleton), écrite à la place d'une valeur absente.
 */
public class ValueNull implements IValue<Object> {

  public static final ValueNull NULL = new ValueNull();

  /**
   * Not public, so code outside the package and its subclasses goes through NULL.
   */
  protected ValueNull() {
  }

  @Override
  public Object getPojo() {
    return null;
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.NULL;
  }

  @Override
  public IValue<Object> copy(IValueOwnerAware pOwner, CopyObjective pObjective) {
    // copy and copyFrom both return the singleton, ignoring owner, objective and source.
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<Object>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Zero goes as the second argument because nothing is written between start and end.
    pWriter.startValue(TypesBase.NULL, 0);
    pWriter.endValue(TypesBase.NULL);
  }

}
