/*
 * Source of a derived workspace. It adds an axis name and a link to a master source on top of the
 * base content. The axis also serves as the link name. Both fields are written after the base
 * fields by writeMore and read back in the same order by readMore.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContentId;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Source d'un atelier dérivé (ou sa racine) : liée à la source maître qu'elle dérive, sous le nom
 * de son axe. Au statut 0, son contenu est celui de sa source par défaut.
 */
public class ValueDrvSrcContent extends ValueSrcContent implements ILinkNamedAdapter {

  /**
   * Starts as "", so getLinkName does not return null before setMaster has run.
   */
  protected String fDrvAxis = "";

  protected IValueLink fMasterLink;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.DRV_SRC_CONTENT;
  }

  @Override
  protected int getInitialStatus() {
    return 0;
  }

  /**
   * Le nom du lien vers la source maître : l'axe.
   */
  @Override
  public String getLinkName() {
    return fDrvAxis;
  }

  public String getDrvAxis() {
    return fDrvAxis;
  }

  public IValueLink getMasterLink() {
    return fMasterLink;
  }

  public IValueSrcContentId<?> getMaster() {
    // Returns null both when no link is set and when the link resolves to no record.
    IRecordStruct<IValueSrcContentId<?>> vMaster = fMasterLink != null ? fMasterLink.getLinked() : null;
    return vMaster != null ? vMaster.getValue() : null;
  }

  public void setMaster(IRecordStruct<?> pMaster, String pDrvAxis) {
    fDrvAxis = pDrvAxis;
    // Each call builds a new link value owned by this value, replacing the previous link object.
    fMasterLink = (IValueLink) WspOdbTypes.LINK_DRV_HASMASTER.toValue(pMaster, this);
    setDirty();
  }

  @Override
  protected List<IValue<?>> getSubValues() {
    List<IValue<?>> vValues = new ArrayList<>(super.getSubValues());
    // The link is appended after the base sub-values and is null when no master has been set.
    vValues.add(fMasterLink);
    return vValues;
  }

  @Override
  protected void writeMore(IStructWriter pWriter) {
    pWriter.addAsString(fDrvAxis);
    // The order, axis then link, must match readMore. The link is written as a value or as a null
    // marker.
    pWriter.addAsValueOrNull(fMasterLink);
  }

  @Override
  protected void readMore(StructReader pReader) {
    fDrvAxis = pReader.getAsString();
    fMasterLink = pReader.getAsValueOrNull();
  }

}
