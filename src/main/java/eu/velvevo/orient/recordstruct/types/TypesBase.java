/*
 * Holds the base structs as static fields. Each StructBase constructor registers itself with
 * StructReader, so these structs are declared once, in declaration order, when the class is first
 * initialized. Calling the empty init() is enough to trigger that.
 */
package eu.velvevo.orient.recordstruct.types;

import eu.velvevo.orient.recordstruct.lib.base.ValueBlob;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.lib.bigable.ValueBigableSortedMap;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueArrayString;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.struct.StructBase;

/**
 * Structures de base, déclarées au chargement de la classe.
 */
@SuppressWarnings("rawtypes")
public class TypesBase {

  /**
   * Unlike the other factories, this one returns the same ValueNull.NULL instance on every
   * newValue call instead of building a fresh value.
   */
  public static final StructBase<ValueNull> NULL = new StructBase<>("null", () -> ValueNull.NULL);

  public static final StructBase<ValueString> STRING = new StructBase<>("string", ValueString::new);

  public static final StructBase<ValueRID> RID = new StructBase<>("rid", ValueRID::new);

  public static final StructBase<ValueList> LIST = new StructBase<>("list", ValueList::new);

  public static final StructBase<ValueDictionary> DICTIONARY = new StructBase<>("dictionary", ValueDictionary::new);

  public static final StructBase<ValueArrayString> ARRAY_STRING = new StructBase<>("arrayString", ValueArrayString::new);

  public static final StructBase<ValueBlob> BLOB = new StructBase<>("blob", ValueBlob::new);

  public static final StructBase<ValueBigableSortedMap> BIGABLE_SORTEDMAP = new StructBase<>("bigableSortedMap", ValueBigableSortedMap::new);

  /**
   * Force le chargement de la classe, donc la déclaration des structures.
   */
  public static void init() {
  }

}
