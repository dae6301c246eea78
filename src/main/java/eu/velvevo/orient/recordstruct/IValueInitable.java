package eu.velvevo.orient.recordstruct;

import eu.velvevo.orient.recordstruct.impl.StructReader;

/**
 * Valeur initialisée par sa structure, depuis le flux (pLen octets) ou depuis un pojo.
 */
public interface IValueInitable {

  /**
   * pLen is the length in bytes of this value's data in the reader.
   */
  void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb);

  void initFromPojo(IStruct<?> pStruct, Object pPojo);

}
