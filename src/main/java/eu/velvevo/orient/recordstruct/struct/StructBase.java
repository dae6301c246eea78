/*
 * Describes a value type by a name and a factory. Each construction registers the struct with
 * StructReader. newValue builds a value from the factory and gives it its owner when the value
 * extends ValueUpdatableAbstract. toValue does the same, then fills an IValueInitable value from
 * the pojo. The name is returned both as struct name and by toString.
 */
package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.function.Supplier;

/**
 * Structure dont les valeurs sont créées par une fabrique. Elle se déclare à sa création auprès du
 * lecteur, qui la retrouve par son nom.
 */
public class StructBase<V> implements IStruct<V> {

  protected final String fName;

  protected final Supplier<? extends V> fFactory;

  public StructBase(String pName, Supplier<? extends V> pFactory) {
    fName = pName;
    fFactory = pFactory;
    // Registration runs inside this constructor, before any subclass constructor body has assigned
    // its own fields.
    StructReader.declareStruct(this);
  }

  @Override
  public String getStructName() {
    return fName;
  }

  @Override
  public V newValue(IValueOwnerAware pOwner) {
    V vValue = fFactory.get();
    if(vValue instanceof ValueUpdatableAbstract)
      ((ValueUpdatableAbstract<?>) vValue).setOwner(pOwner);
    return vValue;
  }

  @Override
  public V toValue(Object pPojo, IValueOwnerAware pOwner) {
    V vValue = newValue(pOwner);
    if(vValue instanceof IValueInitable)
      ((IValueInitable) vValue).initFromPojo(this, pPojo);
    return vValue;
  }

  @Override
  public String toString() {
    return fName;
  }

}
