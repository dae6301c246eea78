/*
 * Holds one string, the scId, as an extension value written as a single string in a SCID value.
 * The pojo of this value is that string.
 */
package eu.velvevo.wspodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Extension d'une source : son scId (pour la racine d'un atelier, son code). Pojo : le scId.
 */
public class ValueScId extends ValueUpdatableAbstract<String> implements IValueInitable {

  protected String fScId;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.SCID;
  }

  @Override
  public String getPojo() {
    return fScId;
  }

  public String getScId() {
    return fScId;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<String>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    // Copies the string and marks the value dirty. The cast requires a ValueScId.
    fScId = ((ValueScId) pFromValue).fScId;
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.SCID, 16);
    pWriter.addAsString(fScId);
    pWriter.endValue(WspOdbTypes.SCID);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Reads the single string written by writeValue. A value loaded from the database starts
    // clean.
    fScId = pReader.getAsString();
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Any non-null pojo is turned into its toString(), and null sets the scId to null. Unlike
    // copyFrom, this method does not call setDirty.
    fScId = pPojo != null ? pPojo.toString() : null;
  }

}
