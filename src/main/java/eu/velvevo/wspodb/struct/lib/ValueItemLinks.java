/*
 * Stores one boolean flag as an extension value, serialized as a single boolean inside an
 * ITEM_LINKS value. setNeedRenameStream changes the flag and marks the value dirty, so the record
 * that holds it is written at its next save. initFromStream reads the flag back, and copyFrom
 * takes it from another ValueItemLinks through the same setter.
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

/**
 * Extension d'un item : l'état de ses liens vers d'autres items. Tant que des liens entrants
 * restent à renommer dans son contenu, celui-ci ne se lit que par son flux.
 */
public class ValueItemLinks extends ValueUpdatableAbstract<ValueItemLinks> implements IValueInitable {

  protected boolean fNeedRenameStream;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.ITEM_LINKS;
  }

  @Override
  public ValueItemLinks getPojo() {
    return this;
  }

  public boolean isNeedRenameStream() {
    return fNeedRenameStream;
  }

  public void setNeedRenameStream(boolean pNeedRenameStream) {
    fNeedRenameStream = pNeedRenameStream;
    // Without setDirty the new flag would stay in memory, and the record holding this value would
    // not be rewritten for it.
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueItemLinks>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // The cast needs a ValueItemLinks and throws ClassCastException for any other value.
    // pObjective is not used.
    setNeedRenameStream(((ValueItemLinks) pFromValue).fNeedRenameStream);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.ITEM_LINKS, 1);
    // The stream layout is this single boolean; initFromStream reads it back at the same position,
    // so the two methods must change together.
    pWriter.addAsBoolean(fNeedRenameStream);
    pWriter.endValue(WspOdbTypes.ITEM_LINKS);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fNeedRenameStream = pReader.getAsBoolean();
    // A value loaded from the database starts clean, while one built from any other stream starts
    // dirty so that it gets written.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted, and it leaves the flag false; any other object throws
    // ConversionException.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
