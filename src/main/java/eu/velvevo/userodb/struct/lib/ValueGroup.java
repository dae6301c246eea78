/*
 * Holds a group's stored data: its name plus everything it shares with users through the base
 * class. writeValue writes a version byte and then the fields in a fixed order. initFromStream
 * reads them back in that same order, and uses the version byte to skip fields that older records
 * lack. Only setters that change a field mark the value dirty.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.userodb.config.UserOdbTypes;

public class ValueGroup extends ValueUserGroupAbstract<ValueGroup> {
  /**
   * The version number written by writeValue. initFromStream still reads older ones: below 3 there
   * are no nicknames, below 4 a legacy status byte stands in for flags, below 5 there is no
   * category, and below 2 there is no disable end date.
   */
  protected static final byte VERS_SER_GROUP = 5;

  protected String fName = null;

  public ValueGroup() {
  }

  public ValueGroup(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
  }

  @Override
  public IStruct<ValueGroup> getStruct() {
    return UserOdbTypes.GROUP;
  }

  public String getName() {
    return fName;
  }

  public void setName(String pName) {
    fName = pName;
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueGroup>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // The cast throws ClassCastException unless the source is also a ValueGroup.
    fName = ((ValueGroup) pFromValue).fName;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_GROUP);

    pWriter.addAsString(fAccount);
    writeNickNames(pWriter);
    writeFlags(pWriter);
    writeCateg(pWriter);
    writeDisabled(pWriter);

    writeTouchStamp(pWriter);

    // The name sits between the stamp and the groups, and initFromStream must read it at the same
    // point.
    pWriter.addAsString(fName);

    writeGroupsAndRoles(pWriter);
    writeEmail(pWriter);
    writeExtandable(pWriter);

    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    byte vVers = pReader.getAsByte();

    pReader.pushOwner(this);
    fAccount = pReader.getAsString();
    if (vVers >= 3) {
      readNickNames(pReader);
    }
    if (vVers >= 4) {
      readFlags(pReader);
    } else {
      readDeleted(pReader);
    }
    if(vVers >= 5) {
      readCateg(pReader);
    }
    if (vVers >= 2) {
      readDisabledEndDt(pReader);
    }

    readTouchStamp(pReader);

    fName = pReader.getAsString();

    readGroupsAndRoles(pReader);
    readEmail(pReader);
    readExtandable(pReader);
    pReader.popOwner();

    // A value loaded from the database starts clean. One built from any other stream starts dirty.
    fDirty = !pInitFromDb;
  }

}
