package eu.velvevo.orient.recordstruct.lib.base;

import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Liste de valeurs possédées par la liste. Les valeurs retirées sont gardées jusqu'à la prochaine
 * persistance, qui les signale comme retirées (un lien retiré supprime ainsi son lien inverse).
 */
public class ValueList<E extends IValue<?>> extends ValueUpdatableAbstract<List<E>> implements IValueInitable, Iterable<E> {

  protected ArrayList<E> fList = new ArrayList<>();

  protected ArrayList<E> fRemoved;

  public ValueList() {
  }

  public ValueList(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @Override
  public IStruct<?> getStruct() {
    return TypesBase.LIST;
  }

  @Override
  public List<E> getPojo() {
    return Collections.unmodifiableList(fList);
  }

  public int size() {
    return fList.size();
  }

  public E get(int pIndex) {
    return fList.get(pIndex);
  }

  public void add(E pValue) {
    fList.add(pValue);
    setDirty();
  }

  public E remove(int pIndex) {
    E vValue = fList.remove(pIndex);
    removed(vValue);
    setDirty();
    return vValue;
  }

  public void clear() {
    for(E vValue : fList)
      removed(vValue);
    fList.clear();
    setDirty();
  }

  protected void removed(E pValue) {
    if(fRemoved == null)
      fRemoved = new ArrayList<>();
    fRemoved.add(pValue);
  }

  @Override
  public Iterator<E> iterator() {
    return getPojo().iterator();
  }

  @Override
  public Object onOwnedValueEvent(String pEvent, IValue<?> pValue, Object pParams) {
    if("removeThisValue".equals(pEvent)) {
      for(int i = 0; i < fList.size(); i++) {
        if(fList.get(i) == pValue) {
          remove(i);
          return Boolean.TRUE;
        }
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<List<E>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    clear();
    for(E vValue : ((ValueList<E>) pFromValue).fList)
      add((E) vValue.copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    pWriter.startValue(TypesBase.LIST, 16 * fList.size());
    pWriter.addAsIntDynLength(fList.size());
    for(E vValue : fList)
      vValue.writeValue(pWriter);
    pWriter.endValue(TypesBase.LIST);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    int vSize = pReader.getAsIntDynLength();
    fList.ensureCapacity(vSize);
    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++)
      fList.add(pReader.getAsValue());
    pReader.popOwner();
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

  @Override
  public IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    if(vResult == IValueVisitor.Result.gotoNext) {
      for(E vValue : new ArrayList<>(fList)) {
        if(vValue.accept(pVisitor) == IValueVisitor.Result.stopVisiting)
          return IValueVisitor.Result.stopVisiting;
      }
    }
    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    for(E vValue : fList)
      vValue.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    for(E vValue : new ArrayList<>(fList))
      vValue.onPersist(pStep, pRecord, pRemovedValue);
    if(fRemoved != null) {
      List<E> vRemoved = fRemoved;
      fRemoved = null;
      for(E vValue : vRemoved)
        vValue.onPersist(pStep, pRecord, true);
    }
    fDirty = false;
  }

}
