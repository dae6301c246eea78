/*
 * Keeps, on a linked record, the reverse side of bidirectional links aimed at it: one RevLink per
 * link, holding the linker id, the link key and a copy of the link properties. addRevLink and
 * removeRevLink keep the list in step with link changes, and writeValue and initFromStream store
 * it as a counted list of id, key and properties. Linker-side rules such as onLinkedDeletion are
 * not stored but found each time by searching the linker for the matching link value, which
 * onPersist does before the record is deleted. A Rebuild empties the list in its prepareValues
 * stage.
 */
package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.orient.core.id.OClusterPositionFactory;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;

import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.struct.ConversionException;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Liens inverses multiples : pour chaque lien qui vise le record, l'identifiant du linker, la clé
 * du lien et une copie de ses propriétés (P). Quand le record est supprimé, chaque lien suit la
 * règle de sa structure (onLinkedDeletion). Vidés puis reconstruits par un {@link Rebuild}.
 */
public class ValueRevLinksMUBsp<P extends IValue<?>> extends ValueUpdatableAbstract<Collection<ILink>> implements IValueRevLinks.IValueRevLinksInternal<Collection<ILink>>, IValueInitable, IRebuildValueAdapter {

  /**
   * Set only by initFromStream and initFromPojo; getStruct and writeValue read it, so one of those
   * must run first.
   */
  protected IStruct<?> fStruct;

  /**
   * Holds only RevLink instances, which writeValue and removeRevLink rely on when they cast.
   */
  protected final List<ILink> fLinks = new ArrayList<>();

  /**
   * Null until setRevLinksContext is called; shared by every RevLink of this value.
   */
  protected IAdaptable fRevLinksContext;

  /**
   * Un lien inverse.
   */
  protected class RevLink implements ILink {

    protected final ORecordId fLinkerId;

    protected final String fLinkKey;

    protected final P fProperties;

    protected RevLink(ORID pLinkerId, String pLinkKey, P pProperties) {
      // The id is copied so later changes to the caller's ORID do not move this link; a null key
      // becomes the empty string so the key equals checks never meet null.
      fLinkerId = new ORecordId(pLinkerId);
      fLinkKey = pLinkKey != null ? pLinkKey : "";
      fProperties = pProperties;
    }

    @Override
    public ORID getLinkerId() {
      return fLinkerId;
    }

    @Override
    public IRecordStruct<IValue<?>> getLinker() {
      // Loads the linker from the database on every call; nothing is cached.
      return getDb().load(fLinkerId);
    }

    @Override
    public ORID getLinkedId() {
      return getMainRecord().getIdentity();
    }

    @Override
    public IRecordStruct<? extends IValue<?>> getLinked() {
      return getMainRecord();
    }

    /**
     * Cherche dans le linker la valeur de lien qui vise ce record et correspond à ce lien inverse.
     */
    @Override
    public IValueLink getLinkValueInLinker() {
      IRecordStruct<IValue<?>> vLinker = getLinker();
      if(vLinker == null)
        return null;
      ORID vLinkedId = getLinkedId();
      // One-element array so the visitor lambda can hand back what it finds.
      IValueLink[] vFound = new IValueLink[1];
      vLinker.accept(pValue -> {
        if(pValue instanceof IValueLink) {
          IValueLink vLink = (IValueLink) pValue;
          // A link value matches only if it targets this record, has the same key and binds to
          // this reverse link, that is the same linker id and key.
          if(vLinkedId.equals(vLink.getLinkedId()) && fLinkKey.equals(vLink.getLinkKey()) && vLink.isLinkValueBindedWith(this)) {
            vFound[0] = vLink;
            return IValueVisitor.Result.stopVisiting;
          }
        }
        return IValueVisitor.Result.gotoNext;
      });
      return vFound[0];
    }

    @Override
    public String getLinkKey() {
      return fLinkKey;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <RET extends IValue<?>> RET getLinkProperties() {
      return (RET) fProperties;
    }

    @Override
    public boolean isBiDirectional() {
      return true;
    }

    @Override
    public boolean isLinkedIsSlave() {
      // Derived from the linker on each call; a missing linker or link value gives false.
      IValueLink vLink = getLinkValueInLinker();
      return vLink != null && vLink.isLinkedIsSlave();
    }

    @Override
    public IValueLink.OnLinkedDeletion onLinkedDeletion() {
      IValueLink vLink = getLinkValueInLinker();
      // noAction when the link value is gone, so deleting this record then leaves that linker
      // alone.
      return vLink != null ? vLink.onLinkedDeletion() : IValueLink.OnLinkedDeletion.noAction;
    }

    @Override
    public IValueRevLinks<?> getRevLinksValueInLinked() {
      return ValueRevLinksMUBsp.this;
    }

    @Override
    public boolean isLinkValueBindedWith(ILink pLink) {
      // Properties take no part in the match, so two links from the same linker with the same key
      // cannot be told apart.
      return fLinkerId.equals(pLink.getLinkerId()) && fLinkKey.equals(pLink.getLinkKey());
    }

    /**
     * Le contexte donné par le propriétaire répond d'abord.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      if(fRevLinksContext != null) {
        T vResult = fRevLinksContext.getAdapted(pInterface);
        if(vResult != null)
          return vResult;
      }
      return pInterface == IValueRevLinks.class ? (T) ValueRevLinksMUBsp.this : null;
    }

    @Override
    public String toString() {
      return fLinkerId + "->" + getLinkedId();
    }

  }

  @Override
  public IStruct<?> getStruct() {
    return fStruct;
  }

  @Override
  public Collection<ILink> getPojo() {
    return Collections.unmodifiableList(fLinks);
  }

  @Override
  public Collection<ILink> getLinks() {
    return getPojo();
  }

  @Override
  public ILink getFirstLink() {
    return fLinks.isEmpty() ? null : fLinks.get(0);
  }

  @Override
  public boolean hasAtLeastOneRevLink() {
    return !fLinks.isEmpty();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void addRevLink(IValueLink pNewLink) {
    IValue<?> vProps = pNewLink.getLinkProperties();
    // Stores a copy made with this as owner instead of the link's own properties value.
    fLinks.add(new RevLink(pNewLink.getLinkerId(), pNewLink.getLinkKey(), vProps != null ? (P) vProps.copy(this, CopyObjective.forCopy) : null));
    setDirty();
  }

  /**
   * Retire le premier lien inverse du même linker et de même clé.
   */
  @Override
  public void removeRevLink(ILink pOldLink) {
    // Linear scan; with several entries for the same linker and key only the earliest goes, and no
    // match leaves the value clean.
    for(int i = 0; i < fLinks.size(); i++) {
      if(((RevLink) fLinks.get(i)).isLinkValueBindedWith(pOldLink)) {
        fLinks.remove(i);
        setDirty();
        return;
      }
    }
  }

  @Override
  public void setRevLinksContext(IAdaptable pContext) {
    fRevLinksContext = pContext;
  }

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    // Only the rebuild adapter is offered; every other interface gives null.
    return pInterface == IRebuildValueAdapter.class ? pInterface.cast(this) : null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    // Other stages do nothing, and an already empty list is not marked dirty.
    if(pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.prepareValues && !fLinks.isEmpty()) {
      fLinks.clear();
      setDirty();
    }
  }

  @Override
  public <RET extends IValue<Collection<ILink>>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    throw new ScException("Copy linkers not allowed.");
  }

  /**
   * À la suppression du record, chaque lien qui le visait suit la règle de sa valeur de lien :
   * retrait du lien (le linker est sauvé) ou suppression du linker.
   */
  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Dirty is cleared at every persist step, not only at beforeDelete.
    fDirty = false;
    if(pStep != PersistEvent.beforeDelete)
      return;
    IDatabase vDb = getDb();
    // Iterates a snapshot, so changes to fLinks during the loop do not disturb it.
    for(ILink vRevLink : new ArrayList<>(fLinks)) {
      IValueLink vLink = vRevLink.getLinkValueInLinker();
      // A reverse link whose linker no longer carries a matching link value is skipped.
      if(vLink == null)
        continue;
      switch(vLink.onLinkedDeletion()) {
        case removeLink:
          // The linker is fetched before removeValue and saved only when removeValue reports true.
          IRecordStruct<IValue<?>> vLinker = vLink.getLinker();
          if(vLink.removeValue())
            vDb.save(vLinker);
          break;
        case deleteLinker:
          vDb.delete(vLink.getLinker());
          break;
        default:
      }
    }
  }

  @Override
  public void writeValue(IStructWriter pWriter) {
    // Per link: linker cluster id, cluster position as a long, key, then properties or a null
    // marker.
    pWriter.startValue(fStruct, 16 * fLinks.size());
    pWriter.addAsIntDynLength(fLinks.size());
    for(ILink vLink : fLinks) {
      RevLink vRevLink = (RevLink) vLink;
      pWriter.addAsIntDynLength(vRevLink.fLinkerId.clusterId);
      pWriter.addAsLongDynLength(vRevLink.fLinkerId.clusterPosition.longValue());
      pWriter.addAsString(vRevLink.fLinkKey);
      pWriter.addAsValueOrNull(vRevLink.fProperties);
    }
    pWriter.endValue(fStruct);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = pStruct;
    pReader.pushOwner(this);
    // Reads the layout writeValue writes and appends to fLinks without clearing it; properties are
    // read with this pushed as owner.
    for(int i = pReader.getAsIntDynLength(); i > 0; i--) {
      ORecordId vLinkerId = new ORecordId(pReader.getAsIntDynLength(), OClusterPositionFactory.INSTANCE.valueOf(pReader.getAsLongDynLength()));
      String vKey = pReader.getAsString();
      P vProps = pReader.getAsValueOrNull();
      fLinks.add(new RevLink(vLinkerId, vKey, vProps));
    }
    pReader.popOwner();
    fDirty = !pInitFromDb;
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    // The struct is kept first, even though only a null pojo is then accepted.
    fStruct = pStruct;
    if(pPojo != null)
      throw new ConversionException(pStruct, pPojo);
  }

}
