package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;

/**
 * Accès au record d'un user stocké dans la base (IUser.getAdapted).
 */
public interface IOdbUserAdapter {

  /**
   * May be null for an entry with no stored record.
   */
  ORID getRid();

  IRecordStruct<IValue<?>> getRecord();

  /**
   * @return le user (ou groupe) du record pRid.
   */
  IUser getUser(ORID pRid);

}
