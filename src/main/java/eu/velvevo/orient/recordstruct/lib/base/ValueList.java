/*
 * Holds an ordered list of owned values. It can be read as a java.util.List, but changes are only
 * accepted through add, remove(int) and clear, which mark the list dirty. Values taken out of the
 * list are kept in fRemoved. The next onPersist tells them they were removed and then forgets
 * them, after passing the same persist step to the current elements. Reading from a stream makes
 * the list the owner of the elements it decodes. Visits and events are passed on to each element
 * in list order.
 */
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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Liste de valeurs possédées par la liste. Les valeurs retirées sont gardées jusqu'à la prochaine
 * persistance, qui les signale comme retirées (un lien retiré supprime ainsi son lien inverse).
 */
public class ValueList<E extends IValue<?>> extends ValueUpdatableAbstract<List<E>> implements IValueInitable, List<E> {

  /**
   * Current elements in order. Duplicates and any element type allowed by E are accepted.
   */
  protected ArrayList<E> fList = new ArrayList<>();

  /**
   * Null when no value has been taken out since the last persist.
   */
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
    // The view rejects changes, so iterators and sublists built from it cannot change the list
    // behind removal tracking.
    return Collections.unmodifiableList(fList);
  }

  public int size() {
    return fList.size();
  }

  public E get(int pIndex) {
    return fList.get(pIndex);
  }

  @Override
  public boolean add(E pValue) {
    fList.add(pValue);
    setDirty();
    return true;
  }

  public E remove(int pIndex) {
    E vValue = fList.remove(pIndex);
    // The value is only recorded as removed here. It is not told until the next persist.
    removed(vValue);
    setDirty();
    return vValue;
  }

  public void clear() {
    // Each element is recorded as removed, so every one of them is released at the next persist.
    for(E vValue : fList)
      removed(vValue);
    fList.clear();
    setDirty();
  }

  // Lecture comme une java.util.List ; les modifications passent par add, remove(int) et clear.

  @Override
  public boolean isEmpty() {
    return fList.isEmpty();
  }

  @Override
  public boolean contains(Object pValue) {
    return fList.contains(pValue);
  }

  @Override
  public boolean containsAll(Collection<?> pValues) {
    return fList.containsAll(pValues);
  }

  @Override
  public int indexOf(Object pValue) {
    return fList.indexOf(pValue);
  }

  @Override
  public int lastIndexOf(Object pValue) {
    return fList.lastIndexOf(pValue);
  }

  @Override
  public Object[] toArray() {
    return fList.toArray();
  }

  @Override
  public <A> A[] toArray(A[] pArray) {
    return fList.toArray(pArray);
  }

  @Override
  public ListIterator<E> listIterator() {
    return getPojo().listIterator();
  }

  @Override
  public ListIterator<E> listIterator(int pIndex) {
    return getPojo().listIterator(pIndex);
  }

  @Override
  public List<E> subList(int pFrom, int pTo) {
    return getPojo().subList(pFrom, pTo);
  }

  @Override
  public void add(int pIndex, E pValue) {
    // Any change through the List interface other than add(E), remove(int) and clear throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public E set(int pIndex, E pValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object pValue) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends E> pValues) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(int pIndex, Collection<? extends E> pValues) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> pValues) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> pValues) {
    throw new UnsupportedOperationException();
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
      // The search compares by identity, because equal but separate values must not be confused.
      // Only the first occurrence is removed.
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
    // Clearing first puts the old elements in fRemoved. Each source element is then copied with
    // this list as its owner.
    clear();
    for(E vValue : ((ValueList<E>) pFromValue).fList)
      add((E) vValue.copy(this, pObjective));
    return (RET) this;
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // The size hint is 16 bytes per element. Layout: the element count, then each element written
    // as a full value.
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
    // The list is pushed as the owner so each decoded element belongs to this list and not to the
    // record. The pop must match the push.
    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++)
      fList.add(pReader.getAsValue());
    pReader.popOwner();
    // A list decoded from the database is clean. One decoded from any other bytes counts as
    // modified.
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
    // skipSubValues visits the list without visiting its elements. returnResult then gives
    // gotoNext to the parent, so its siblings are still visited.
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
    // Current elements receive the list's own removed flag, so deleting the list's owner also
    // releases everything inside it.
    for(E vValue : new ArrayList<>(fList))
      vValue.onPersist(pStep, pRecord, pRemovedValue);
    if(fRemoved != null) {
      List<E> vRemoved = fRemoved;
      // fRemoved is detached before the calls, so a value removed again during these calls goes
      // into a new list for the next persist.
      fRemoved = null;
      for(E vValue : vRemoved)
        vValue.onPersist(pStep, pRecord, true);
    }
    // After a persist step, the list counts as matching what was stored.
    fDirty = false;
  }

}
