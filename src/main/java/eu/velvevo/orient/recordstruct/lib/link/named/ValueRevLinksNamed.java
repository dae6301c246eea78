/*
 * Keeps the reverse links of a record grouped by link name, in a dictionary from each name to a
 * sub reverse-link container. Every sub container stored through put, putAll or a stream read gets
 * a LinkNameAdapter that carries its key, so it can report the name it sits under. addRevLink
 * creates the sub container for a new name from the struct's sub struct, and removeRevLink drops a
 * sub container once it is empty. Queries such as getLinks, getFirstLink and hasAtLeastOneRevLink
 * delegate to the sub containers. A rebuild clears the whole dictionary at its prepareValues
 * stage.
 */
package eu.velvevo.orient.recordstruct.lib.link.named;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.collections.ConcatenedCollection;
import eu.velvevo.commons.util.collections.IteratorBufferedNextBase;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.map.ValueDictionary;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.ILinkNamedAdapter;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.link.StructRevLinksWrapper;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;
import eu.velvevo.orient.utils.collection.IRecordableMap;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Dictionnaire « nom de lien » -> {@link IValueRevLinks} : les liens inverses sont répartis par nom de lien
 * lors de {@link #addRevLink(IValueLink)} et {@link #removeRevLink(ILink)}.
 * 
 * Lors d'un rebuild il est vidé afin d'être entièrement reconstruit.
 */
public class ValueRevLinksNamed extends ValueDictionary<IValueRevLinks<?>> implements IValueRevLinks.IValueRevLinksInternal<Map<String, IValueRevLinks<?>>>, IValueInitable, IRebuildValueAdapter {

  /**
   * Set by initFromStream or initFromPojo. addRevLink needs it to create sub containers, so one of
   * those must run first.
   */
  protected StructRevLinksWrapper<?> fStruct;
  /**
   * Context given by whatever holds this dictionary. Each LinkNameAdapter asks it first.
   */
  protected IAdaptable fRevLinksContext;

  public ValueRevLinksNamed() {
    super();
  }

  public ValueRevLinksNamed(IValueOwnerAware pOwner) {
    super(pOwner);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the rebuild adapter is exposed, which lets the rebuild process reach rebuildValue. Any
    // other interface gives null.
    if(pInterface == IRebuildValueAdapter.class) {
      return (I) this;
    } else {
      return null;
    }
  }

  @Override
  public StructRevLinksWrapper<?> getStruct() {
    return (StructRevLinksWrapper<?>) fStruct;
  }

  /**
   * Context attached to one sub container. It gives access to the enclosing dictionary and to the
   * name under which the sub container is stored.
   */
  public class LinkNameAdapter implements IAdaptable, ILinkNamedAdapter {

    protected String fLinkName;

    public LinkNameAdapter(String pLinkName) {
      fLinkName = pLinkName;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Object> T getAdapted(Class<T> pInterface) {
      // The outer context takes precedence. If it answers IValueRevLinks, that answer hides this
      // dictionary.
      if(fRevLinksContext != null) {
        T vResult = fRevLinksContext.getAdapted(pInterface);
        if(vResult != null) return vResult;
      }
      if(pInterface == IValueRevLinks.class) return (T) ValueRevLinksNamed.this;
      else if(pInterface == ILinkNamedAdapter.class) return (T) this;
      else return null;
    }

    @Override
    public String getLinkName() {
      return fLinkName;
    }

  }

  /**
   * The value must implement IValueRevLinksInternal, or the cast throws before anything is stored.
   * Any context the value had before is replaced by one naming pKey.
   */
  @Override
  public IValueRevLinks<?> put(String pKey, IValueRevLinks<?> pValue) {
    ((IValueRevLinks.IValueRevLinksInternal<?>)pValue).setRevLinksContext(new LinkNameAdapter(pKey));
    return super.put(pKey, pValue);
  }

  @Override
  public void putAll(Map<? extends String, ? extends IValueRevLinks<?>> pM) {
    // Every value gets its own adapter, bound to its entry's key, before the entries reach the
    // underlying map.
    for(Map.Entry<? extends String, ? extends IValueRevLinks<?>> vEntry : pM.entrySet()) {
      ((IValueRevLinks.IValueRevLinksInternal<?>)vEntry.getValue()).setRevLinksContext(new LinkNameAdapter(vEntry.getKey()));
    }
    super.putAll(pM);
  }

  @Override
  public <RET extends IValue<Map<String, IValueRevLinks<?>>>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Reverse links are never copied. They are rebuilt from the forward links instead.
    throw new ScException("Copy linkers not allowed.");
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Other stages leave the content alone. After the clear, the dictionary fills again through
    // addRevLink as links are re-registered.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues) {
      clear();
    }
  }

  /**
   * Yields one link collection per name. ConcatenedCollection flattens these into a single view.
   */
  public class AllLinksColl extends AbstractCollection<Collection<ILink>> {

    @Override
    public Iterator<Collection<ILink>> iterator() {
      final Map<String, IValueRevLinks<?>> vMap = (Map<String, IValueRevLinks<?>>) getPojo();
      final Iterator<IValueRevLinks<?>> vIt = vMap.values().iterator();
      return new IteratorBufferedNextBase<Collection<ILink>>() {

        @Override
        public boolean hasNext() {
          // The next collection is fetched lazily into fNext, so repeated hasNext calls don't move
          // the underlying iterator forward.
          if(fNext != null) return true;
          IValueRevLinks<?> vNextEntry = vIt.hasNext() ? vIt.next() : null;
          fNext = vNextEntry != null ? vNextEntry.getLinks() : null;
          return fNext != null;
        }
      };
    }

    @Override
    public int size() {
      // Counts link names, not links. For example, 3 links under "a" and 1 under "b" give 2.
      return ValueRevLinksNamed.this.size();
    }

    @Override
    public boolean isEmpty() {
      return ValueRevLinksNamed.this.isEmpty();
    }

  }

  @Override
  public Collection<ILink> getLinks() {
    return new ConcatenedCollection<ILink>(new AllLinksColl());
  }

  @Override
  public ILink getFirstLink() {
    // Only the first sub container in the map's iteration order is asked. The result therefore
    // depends on that order.
    Iterator<IValueRevLinks<?>> iterator = ((Map<String, IValueRevLinks<?>>) getPojo()).values().iterator();
    if(iterator.hasNext()) {
      IValueRevLinks<?> vSubRevLinks = iterator.next();
      return vSubRevLinks.getFirstLink();
    }
    return null;
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    Map<String, IValueRevLinks<?>> vMap = (Map<String, IValueRevLinks<?>>) getPojo();
    // Stops at the first sub container that reports a link.
    for(IValueRevLinks<?> vSubRevLinks : vMap.values()) {
      if(vSubRevLinks.hasAtLeastOneRevLink()) return true;
    }
    return false;
  }

  public IValueRevLinks getRevLinksByName(String pLinkName) {
    return get(pLinkName);
  }

  /**
   * Gives null when no sub container exists for the name.
   */
  public ILink getFirstLinkByName(String pLinkName) {
    IValueRevLinks vSubRevLinks = get(pLinkName);
    if(vSubRevLinks == null) return null;
    else return vSubRevLinks.getFirstLink();
  }

  /**
   * Names that currently have a sub container. Because removeRevLink drops empty sub containers, a
   * name is normally present only while it has links.
   */
  public Set<String> getLinkNameLinkers() {
    return keySet();
  }

  @Override
  public void addRevLink(IValueLink pNewLink) {
    // The link must adapt to ILinkNamedAdapter. Its name selects the sub container.
    String vLinkName = pNewLink.getAdapted(ILinkNamedAdapter.class).getLinkName();
    IValueRevLinks vSubRevLinks = get(vLinkName);
    if(vSubRevLinks == null) {
      // A fresh empty sub value owned by this dictionary. Going through put, rather than the raw
      // map, attaches the LinkNameAdapter. For example, the first link named "owner" creates the
      // "owner" entry, and later "owner" links reuse it.
      vSubRevLinks = (IValueRevLinks) getStruct().getSubRevLinksStuct().toValue(null, this);
      put(vLinkName, vSubRevLinks);
    }
    vSubRevLinks.addRevLink(pNewLink);
    setDirty();
  }

  @Override
  public void removeRevLink(ILink pOldLink) {
    String vLinkName = pOldLink.getAdapted(ILinkNamedAdapter.class).getLinkName();
    IValueRevLinks vSubRevLinks = get(vLinkName);
    // An unknown name changes nothing and does not mark the value dirty. It is only logged as a
    // warning.
    if(vSubRevLinks == null) {
      LogMgr.publishTrace("ValueRevLinksNamed.removeRevLink(): linkName unknown on linked record. linkName: %s", ILogMsg.LogType.Warning, vLinkName);
    }
    else {
      vSubRevLinks.removeRevLink(pOldLink);
      // An emptied sub container is removed so that its name disappears from the key set and from
      // size.
      if(!vSubRevLinks.hasAtLeastOneRevLink()) {
        remove(vLinkName);
      }
      setDirty();
    }
  }

  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void readFromStream(StructReader pReader, int pLen) {
    // The stream layout is a dynamic-length count followed by that many key/value pairs.
    int vSize = pReader.getAsIntDynLength();
    createUnderlying(vSize);
    // Values read in the loop get this dictionary as their owner. popOwner restores the previous
    // owner afterwards.
    pReader.pushOwner(this);
    for(int i = 0; i < vSize; i++) {
      String vKey = pReader.getAsString();
      IValueRevLinks.IValueRevLinksInternal<?> vVal = (IValueRevLinks.IValueRevLinksInternal<?>) pReader.getAsValue();
      // The raw map put skips the overridden put, so the name context has to be set here.
      vVal.setRevLinksContext(new LinkNameAdapter(vKey));
      fPojo.put(vKey, vVal);
    }
    pReader.popOwner();
    ((IRecordableMap)fPojo).startRecording();
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    // Stored before reading because later calls such as addRevLink rely on it.
    fStruct = (StructRevLinksWrapper<?>) pStruct;
    super.initFromStream(pReader, pLen, pInitFromDb);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (StructRevLinksWrapper<?>) pStruct;
    // Only a null pojo is accepted. The struct is still recorded before the exception.
    if(pPojo != null) throw new ConversionException(pStruct, pPojo);
  }
}
