package eu.velvevo.orient.recordstruct.struct;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;

/**
 * Un pojo qui ne peut pas devenir une valeur de la structure.
 */
public class ConversionException extends ScException {

  private static final long serialVersionUID = 1L;

  public ConversionException(IStruct<?> pStruct, Object pPojo) {
    // The message shows the structure's name and the pojo's class name, or "null" for a null pojo.
    super("Conversion to struct '" + pStruct + "' not supported : " + (pPojo != null ? pPojo.getClass().getName() : null));
  }

}
