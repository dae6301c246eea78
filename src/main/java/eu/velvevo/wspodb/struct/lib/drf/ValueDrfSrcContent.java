package eu.velvevo.wspodb.struct.lib.drf;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;
import eu.velvevo.wspodb.struct.lib.ValueSrcContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Source d'un brouillon (ou sa racine) : liée à la source de l'atelier de référence qu'elle
 * reprend, sous le code du brouillon. Au statut 0, son contenu est celui de la référence.
 */
public class ValueDrfSrcContent extends ValueSrcContent implements ILinkNamedAdapter {

  protected String fDrfCode = "";

  protected IValueLink fSrcRefLink;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.DRF_SRC_CONTENT;
  }

  @Override
  protected int getInitialStatus() {
    // At status 0 the draft source shows the content of its reference.
    return 0;
  }

  /**
   * Le nom du lien vers la référence : le code du brouillon.
   */
  @Override
  public String getLinkName() {
    // The link name follows fDrfCode, so it changes whenever setSrcRef is called.
    return fDrfCode;
  }

  public String getDrfCode() {
    return fDrfCode;
  }

  public IValueLink getSrcRefLink() {
    return fSrcRefLink;
  }

  public IValueSrcContent<?> getSrcRef() {
    IRecordStruct<IValueSrcContent<?>> vRef = fSrcRefLink != null ? fSrcRefLink.getLinked() : null;
    return vRef != null ? vRef.getValue() : null;
  }

  /**
   * The code and the link are replaced together, so the link name always goes with the current
   * reference.
   */
  public void setSrcRef(IRecordStruct<?> pRef, String pDrfCode) {
    fDrfCode = pDrfCode;
    fSrcRefLink = (IValueLink) WspOdbTypes.LINK_DRF_HASREF.toValue(pRef, this);
    setDirty();
  }

  @Override
  protected List<IValue<?>> getSubValues() {
    List<IValue<?>> vValues = new ArrayList<>(super.getSubValues());
    // The link is appended after the superclass sub-values.
    vValues.add(fSrcRefLink);
    return vValues;
  }

  @Override
  protected void writeMore(IStructWriter pWriter) {
    // These fields come after those of the superclass. readMore must read the code first, then the
    // link or null.
    pWriter.addAsString(fDrfCode);
    pWriter.addAsValueOrNull(fSrcRefLink);
  }

  @Override
  protected void readMore(StructReader pReader) {
    fDrfCode = pReader.getAsString();
    fSrcRefLink = pReader.getAsValueOrNull();
  }

}
