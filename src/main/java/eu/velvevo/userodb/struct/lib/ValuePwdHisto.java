/*
 * Holds one past password of a user, as a digest and a date in a long, both as a stored record
 * value and as its own plain object. The value moves between three forms: the binary stream
 * (writeValue and initFromStream, which must use the same field order), any IPwdHisto object
 * (initFromPojo, which copyFrom also uses), and the getters. The dirty flag tells whether the
 * value differs from what the database holds.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.userodb.config.UserOdbTypes;

/**
 * Un ancien mot de passe d'un user : son empreinte et sa date.
 */
public class ValuePwdHisto extends ValueUpdatableAbstract<UserAbstract.IPwdHisto> implements IValueInitable, UserAbstract.IPwdHisto {

  protected byte[] fDigestPwd;
  protected long fPwdDt;

  public ValuePwdHisto() {
  }

  public ValuePwdHisto(byte[] pDigestPwd, long pPwdDt) {
    fDigestPwd = pDigestPwd;
    fPwdDt = pPwdDt;
  }

  @Override
  public IStruct<?> getStruct() {
    return UserOdbTypes.PWDHISTO;
  }

  @Override
  public UserAbstract.IPwdHisto getPojo() {
    return this;
  }

  @Override
  public byte[] getDigestPwd() {
    return fDigestPwd;
  }

  @Override
  public long getPwdDt() {
    return fPwdDt;
  }

  /**
   * Copies through the source's plain object, so any value whose pojo is an IPwdHisto can be the
   * source. A null pojo leaves both fields unchanged, yet the value is still marked dirty.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<UserAbstract.IPwdHisto>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    initFromPojo(getStruct(), pFromValue.getPojo());
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The declared length grows with the digest length; a null digest is still written through
    // addAsByteArray.
    pWriter.startValue(getStruct(), fDigestPwd != null ? fDigestPwd.length + 12 : 12);
    pWriter.addAsByteArray(fDigestPwd);
    pWriter.addAsLong(fPwdDt);
    pWriter.endValue(getStruct());
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The fields are read in the order writeValue wrote them, digest first and then date; changing
    // one side alone corrupts every stored record.
    fDigestPwd = pReader.getAsByteArray();
    fPwdDt = pReader.getAsLong();
    // A value read from the database starts clean. Read from any other stream, it counts as
    // changed and will be written back.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // A null pojo is ignored and keeps the current fields, while an object of any other type
    // raises a ConversionException.
    if(pPojo instanceof UserAbstract.IPwdHisto) {
      fDigestPwd = ((UserAbstract.IPwdHisto) pPojo).getDigestPwd();
      fPwdDt = ((UserAbstract.IPwdHisto) pPojo).getPwdDt();
    } else if(pPojo != null) {
      throw new ConversionException(pStruct, pPojo);
    }
  }

}
