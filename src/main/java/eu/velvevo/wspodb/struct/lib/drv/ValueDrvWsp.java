/*
 * Extension of a derived workspace root holding an ordered, possibly null list of links to other
 * derived roots. setDefaultSrcFindWsps rebuilds the list, and getDefaultSrcFindPath resolves each
 * link to that root's axis name, keeping list order. Visiting, events and persistence steps are
 * forwarded to the list when it exists. The list is serialized as a value or as null, and it is
 * read back while this value is pushed as the reader's owner.
 */
package eu.velvevo.wspodb.struct.lib.drv;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.wspodb.config.WspOdbTypes;
import eu.velvevo.wspodb.struct.IValueSrcContent;

import java.util.List;

/**
 * Extension de la racine d'un atelier dérivé : les ateliers dérivés du même maître (liens vers leurs
 * racines) où chercher, dans l'ordre, le contenu d'une source qui n'a pas le sien.
 */
public class ValueDrvWsp extends ValueUpdatableAbstract<ValueDrvWsp> implements IValueInitable {

  /**
   * null means no list is defined, which differs from an empty list.
   */
  protected ValueList<IValueLink> fDefaultSrcFindWsps;

  @Override
  public IStruct<?> getStruct() {
    return WspOdbTypes.DRV_WSP;
  }

  @Override
  public ValueDrvWsp getPojo() {
    return this;
  }

  /**
   * @return les liens vers les racines des ateliers, null si la liste n'est pas définie.
   */
  public ValueList<IValueLink> getDefaultSrcFindWsps() {
    return fDefaultSrcFindWsps;
  }

  /**
   * @param pWsps les racines des ateliers, null pour aucune liste.
   */
  @SuppressWarnings("unchecked")
  public void setDefaultSrcFindWsps(List<IValueSrcContent<?>> pWsps) {
    // Clearing first makes a call replace the entries instead of appending to them. Once the list
    // exists it stays non-null: a first call with null leaves the field null, but a later call
    // with null leaves an empty list.
    if(fDefaultSrcFindWsps != null)
      fDefaultSrcFindWsps.clear();
    if(pWsps != null) {
      if(fDefaultSrcFindWsps == null)
        fDefaultSrcFindWsps = (ValueList<IValueLink>) TypesBase.LIST.toValue(null, this);
      for(IValueSrcContent<?> vWsp : pWsps)
        fDefaultSrcFindWsps.add((IValueLink) WspOdbTypes.LINK_DRV_DEFAULTSRC.toValue(vWsp.getMainRecord(), fDefaultSrcFindWsps));
    }
    setDirty();
  }

  /**
   * @return les axes des ateliers de getDefaultSrcFindWsps(), null si la liste n'est pas définie.
   */
  public String[] getDefaultSrcFindPath() {
    if(fDefaultSrcFindWsps == null)
      return null;
    String[] vAxes = new String[fDefaultSrcFindWsps.size()];
    // One axis per link, in list order: two links give a two-element array. Each linked record's
    // value is read as a ValueDrvSrcContent.
    for(int i = 0; i < vAxes.length; i++) {
      IRecordStruct<ValueDrvSrcContent> vWsp = fDefaultSrcFindWsps.get(i).getLinked();
      vAxes[i] = vWsp.getValue().getDrvAxis();
    }
    return vAxes;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<ValueDrvWsp>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueList<IValueLink> vFrom = ((ValueDrvWsp) pFromValue).fDefaultSrcFindWsps;
    // The list is copied with this value as its new owner and the same objective. A null source
    // list stays null.
    fDefaultSrcFindWsps = vFrom != null ? (ValueList<IValueLink>) vFrom.copy(this, pObjective) : null;
    setDirty();
    return (RET) this;
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // The list is visited only when visiting this value returns gotoNext. A stop from the list
    // ends the whole visit; otherwise the result for this value decides.
    if(vResult == IValueVisitor.Result.gotoNext && fDefaultSrcFindWsps != null && fDefaultSrcFindWsps.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
      return IValueVisitor.Result.stopVisiting;
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Events are only forwarded to the list; this value does nothing else with them.
    if(fDefaultSrcFindWsps != null)
      fDefaultSrcFindWsps.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // The base class handles the step first, then the list does.
    super.onPersist(pStep, pRecord, pRemovedValue);
    if(fDefaultSrcFindWsps != null)
      fDefaultSrcFindWsps.onPersist(pStep, pRecord, pRemovedValue);
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(WspOdbTypes.DRV_WSP, 32);
    // Written as a nested value or a null marker, so a null list and an empty list stay distinct
    // after reading.
    pWriter.addAsValueOrNull(fDefaultSrcFindWsps);
    pWriter.endValue(WspOdbTypes.DRV_WSP);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // The reader's owner is this value only while the list is read, and is restored right after.
    pReader.pushOwner(this);
    fDefaultSrcFindWsps = pReader.getAsValueOrNull();
    pReader.popOwner();
    // Clean when loaded from the database, dirty for any other stream source.
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // Only a null pojo is accepted; any other object throws ConversionException.
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
