/*
 * Key carried by a link from an act to a source: the act's date, a pending flag and an act
 * identifier. Keys sort by date, then by act id, and serialize as date, flag, id. init is the
 * write path that copyFrom also uses, and it marks the value dirty.
 */
package eu.velvevo.wspodb.struct.lib.act;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;

/**
 * Propriété du lien d'un acte (de tâche) vers une source : date de l'acte, en cours ou non, et
 * identifiant de l'acte une fois rangé dans {@link ValueRevLinksAct#getPendingActs()}. Les clés se
 * trient par date puis par acte.
 */
public class ValueRevLinkKeyAct extends ValueUpdatableAbstract<ValueRevLinkKeyAct> implements IValueInitable, Comparable<ValueRevLinkKeyAct> {

  protected long fDate;

  protected boolean fPending;

  /**
   * Starts as "", and init maps null to "", so compareTo can call fActId.compareTo without a null
   * check.
   */
  protected String fActId = "";

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.REVLINK_KEY_ACT;
  }

  @Override
  public ValueRevLinkKeyAct getPojo() {
    return this;
  }

  public ValueRevLinkKeyAct init(long pDate, boolean pPending, String pActId) {
    fDate = pDate;
    fPending = pPending;
    fActId = pActId != null ? pActId : "";
    setDirty();
    return this;
  }

  public long getDate() {
    return fDate;
  }

  public boolean isPending() {
    return fPending;
  }

  public String getActId() {
    return fActId;
  }

  @Override
  public int compareTo(ValueRevLinkKeyAct pOther) {
    // Dates 10 and 20 give a negative result without looking at the ids. With equal dates the ids
    // decide, so "a" sorts before "b". The pending flag plays no part, so two keys that differ
    // only by it compare as 0.
    int vCmp = Long.compare(fDate, pOther.fDate);
    return vCmp != 0 ? vCmp : fActId.compareTo(pOther.fActId);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueRevLinkKeyAct>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueRevLinkKeyAct vFrom = (ValueRevLinkKeyAct) pFromValue;
    // Copying goes through init, so the copy is also marked dirty.
    init(vFrom.fDate, vFrom.fPending, vFrom.fActId);
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.REVLINK_KEY_ACT, 16);
    // The date uses a variable-length long encoding, which initFromStream must read back with
    // getAsLongDynLength, in this same field order.
    pWriter.addAsLongDynLength(fDate);
    pWriter.addAsBoolean(fPending);
    pWriter.addAsString(fActId);
    pWriter.endValue(WspOdbTypes.REVLINK_KEY_ACT);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fDate = pReader.getAsLongDynLength();
    fPending = pReader.getAsBoolean();
    fActId = pReader.getAsString();
    // Clean when loaded from the database, dirty for any other stream source.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object throws ConversionException.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
