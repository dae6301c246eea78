/*
 * Holds a user's stored data: first and last name, authentication method, password digest and
 * dates, password history, creation date and a super-admin flag, on top of the fields shared with
 * groups. Serialization uses a version byte followed by fields in a fixed order. initFromStream
 * reads that order back and skips fields that older versions never wrote. The account constructor
 * stamps the creation time; the no-arg constructor leaves it at 0 until it is read or set.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.userodb.config.UserOdbTypes;

public class ValueUser extends ValueUserGroupAbstract<ValueUser> {
  /**
   * For reading: below 6 there are no nicknames, below 7 a legacy status byte stands in for flags,
   * and below 8 there is no category. Below 5 there is no disable end date, password end date or
   * history. Below 3 there is no auth method, below 4 no password date, and below 2 no creation
   * date.
   */
  protected static final byte VERS_SER_CURRENT = 8;

  protected String fLastName = "";
  protected String fFirstName = "";
  protected String fAuthMethod = "";

  protected byte[] fDigestPwd;
  protected long fPwdDt;
  protected long fPwdEndDt;
  protected long fCreationDt;
  protected boolean fSuperAdmin = false;

  protected ValueList<ValuePwdHisto> fPwdHistos;

  public ValueUser() {
  }

  public ValueUser(String pAccount, IValueOwnerAware pOwner) {
    super(pAccount, pOwner);
    fCreationDt = System.currentTimeMillis();
  }

  @Override
  public IStruct<ValueUser> getStruct() {
    return UserOdbTypes.USER;
  }

  public String getFirstName() {
    return fFirstName;
  }

  public String getLastName() {
    return fLastName;
  }

  public boolean isSuperAdmin() {
    return fSuperAdmin;
  }

  public String getAuthMethod() {
    return fAuthMethod;
  }

  public byte[] getDigestPwd() {
    return fDigestPwd;
  }

  public long getPwdDt() {
    return fPwdDt;
  }

  public long getPwdEndDt() {
    return fPwdEndDt;
  }

  public long getCreationDt() {
    return fCreationDt;
  }

  public ValueList<ValuePwdHisto> getPwdHistos() {
    return fPwdHistos;
  }

  public void setFirstName(String pFirstName) {
    fFirstName = pFirstName;
    setDirty();
  }

  public void setLastName(String pLastName) {
    fLastName = pLastName;
    setDirty();
  }

  public void setSuperAdmin(boolean pSuperAdmin) {
    fSuperAdmin = pSuperAdmin;
    setDirty();
  }

  public void setDigestPwd(byte[] pDigestPassword) {
    fDigestPwd = pDigestPassword;
    setDirty();
  }

  public void setPwdDt(long pPwdDt) {
    fPwdDt = pPwdDt;
    setDirty();
  }

  public void setPwdEndDt(long pPwdEndDt) {
    fPwdEndDt = pPwdEndDt;
    setDirty();
  }

  public void setAuthMethod(String pAuthMethod) {
    fAuthMethod = pAuthMethod;
    setDirty();
  }

  public void setCreationDt(long pCreationDt) {
    fCreationDt = pCreationDt;
    setDirty();
  }

  public void setPwdHistos(ValueList<ValuePwdHisto> pPwdHistos) {
    // The check compares identity, so passing the same list instance again does not mark the value
    // dirty.
    if (fPwdHistos != pPwdHistos) {
      fPwdHistos = pPwdHistos;
      setDirty();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueUser>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    super.copyFrom(pFromValue, pObjective);
    // Only names, digest and super-admin are copied. The auth method, password dates, history and
    // creation date keep the target's values. The digest array reference is shared, not
    // duplicated.
    ValueUser vFrom = ((ValueUser) pFromValue);
    fLastName = vFrom.fLastName;
    fFirstName = vFrom.fFirstName;
    fDigestPwd = vFrom.fDigestPwd;
    fSuperAdmin = vFrom.fSuperAdmin;
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 16383);
    pWriter.addAsByte(VERS_SER_CURRENT);

    pWriter.addAsString(fAccount);
    writeNickNames(pWriter);
    writeFlags(pWriter);
    writeCateg(pWriter);
    writeDisabled(pWriter);

    writeTouchStamp(pWriter);

    pWriter.addAsString(fAuthMethod);
    pWriter.addAsByteArray(fDigestPwd);
    pWriter.addAsLong(fPwdDt);
    // The password date uses a fixed-length long, while the end date uses the dynamic-length form.
    // initFromStream must read each one with the matching call.
    pWriter.addAsLongDynLength(fPwdEndDt);
    // The history may be null. The reader gets it back through getAsValueOrNull.
    pWriter.addAsValueOrNull(fPwdHistos);
    pWriter.addAsLong(fCreationDt);
    pWriter.addAsBoolean(fSuperAdmin);

    writeGroupsAndRoles(pWriter);

    pWriter.addAsString(fLastName);
    pWriter.addAsString(fFirstName);
    writeEmail(pWriter);
    writeExtandable(pWriter);

    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    byte vVers = pReader.getAsByte();

    pReader.pushOwner(this);
    fAccount = pReader.getAsString();

    // Example: a version-5 record is read as account, legacy status byte, disable end date, stamp,
    // auth method, digest, password date, password end date, history, creation date, super-admin,
    // then groups and roles, names, email and extension.
    if (vVers >= 6) {
      readNickNames(pReader);
    }
    if(vVers >= 7) {
      readFlags(pReader);
    } else {
      readDeleted(pReader);
    }
    if(vVers >= 8) {
      readCateg(pReader);
    }
    if (vVers >= 5) {
      readDisabledEndDt(pReader);
    }

    readTouchStamp(pReader);

    if (vVers >= 3) {
      fAuthMethod = pReader.getAsString();
    }

    fDigestPwd = pReader.getAsByteArray();
    if (vVers >= 4) {
      fPwdDt = pReader.getAsLong();
    }
    if (vVers >= 5) {
      fPwdEndDt = pReader.getAsLongDynLength();
      fPwdHistos = (ValueList<ValuePwdHisto>) pReader.getAsValueOrNull();
    }
    if (vVers >= 2) {
      fCreationDt = pReader.getAsLong();
    }
    fSuperAdmin = pReader.getAsBoolean();

    readGroupsAndRoles(pReader);

    fLastName = pReader.getAsString();
    fFirstName = pReader.getAsString();
    readEmail(pReader);
    readExtandable(pReader);
    pReader.popOwner();

    // A value loaded from the database starts clean. One built from any other stream is dirty.
    fDirty = !pInitFromDb;
  }

}
