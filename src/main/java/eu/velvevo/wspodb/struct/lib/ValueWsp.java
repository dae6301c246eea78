/*
 * Holds the extension fields of a workspace root and serializes them in a fixed order: title,
 * alias, description, meta bytes, then one flag byte. The three booleans share that single byte,
 * fFlags, through bit masks. Setters and copyFrom mark the value dirty. initFromStream reads the
 * same order back and leaves the value clean only when it is loaded from the database.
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
 * Extension de la racine d'un atelier : titre (pour un brouillon, le titre du brouillon), alias,
 * description, méta (XML), atelier public, items externes (ext) et items volants (air) acceptés.
 */
public class ValueWsp extends ValueUpdatableAbstract<ValueWsp> implements IValueInitable {

  /**
   * Bit masks packed into fFlags, one bit per boolean, so setFlags(true, false, true) stores 1 | 4
   * = 5.
   */
  protected static final byte FLAG_EXTIT = 1, FLAG_AIRIT = 2, FLAG_PUBLICWSP = 4;

  protected String fTitle;

  protected String fAlias;

  protected String fDescription;

  protected byte[] fWspMeta;

  protected byte fFlags;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.WSP;
  }

  @Override
  public ValueWsp getPojo() {
    return this;
  }

  public String getTitle() {
    return fTitle;
  }

  public void setTitle(String pTitle) {
    fTitle = pTitle;
    setDirty();
  }

  public String getAlias() {
    return fAlias;
  }

  public void setAlias(String pAlias) {
    fAlias = pAlias;
    setDirty();
  }

  public String getDescription() {
    return fDescription;
  }

  public void setDescription(String pDescription) {
    fDescription = pDescription;
    setDirty();
  }

  /**
   * @return la méta de l'atelier (XML), null s'il n'en a pas.
   */
  public byte[] getWspMeta() {
    return fWspMeta;
  }

  public void setWspMeta(byte[] pWspMeta) {
    fWspMeta = pWspMeta;
    setDirty();
  }

  public boolean isExtIt() {
    return (fFlags & FLAG_EXTIT) != 0;
  }

  public boolean isAirIt() {
    return (fFlags & FLAG_AIRIT) != 0;
  }

  public boolean isPublicWsp() {
    return (fFlags & FLAG_PUBLICWSP) != 0;
  }

  public void setFlags(boolean pExtIt, boolean pAirIt, boolean pPublicWsp) {
    // All three bits are rewritten at once, so a caller that changes one flag must pass the
    // current values of the other two.
    fFlags = (byte) ((pExtIt ? FLAG_EXTIT : 0) | (pAirIt ? FLAG_AIRIT : 0) | (pPublicWsp ? FLAG_PUBLICWSP : 0));
    setDirty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueWsp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueWsp vFrom = (ValueWsp) pFromValue;
    fTitle = vFrom.fTitle;
    fAlias = vFrom.fAlias;
    fDescription = vFrom.fDescription;
    // The meta array is shared by reference with the source value, not duplicated.
    fWspMeta = vFrom.fWspMeta;
    fFlags = vFrom.fFlags;
    setDirty();
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.WSP, 64);
    // The write order here must match the read order in initFromStream, because the reader takes
    // values by position.
    pWriter.addAsString(fTitle);
    pWriter.addAsString(fAlias);
    pWriter.addAsString(fDescription);
    pWriter.addAsByteArray(fWspMeta);
    pWriter.addAsByte(fFlags);
    pWriter.endValue(WspOdbTypes.WSP);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fTitle = pReader.getAsString();
    // An empty alias or description reads back as null, while the title keeps an empty string.
    fAlias = emptyToNull(pReader.getAsString());
    fDescription = emptyToNull(pReader.getAsString());
    fWspMeta = pReader.getAsByteArray();
    fFlags = pReader.getAsByte();
    // A value freshly loaded from the database starts clean. Any other stream read counts as a
    // change still to save.
    fDirty = !pInitFromDb;
  }

  /**
   * Turns "" into null. pString must not be null, since isEmpty is called on it.
   */
  protected static String emptyToNull(String pString) {
    return pString.isEmpty() ? null : pString;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted, which leaves the fields at their defaults. Any other object
    // throws ConversionException.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
