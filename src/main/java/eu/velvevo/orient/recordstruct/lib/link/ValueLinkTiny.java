package eu.velvevo.orient.recordstruct.lib.link;

import com.orientechnologies.common.concur.ONeedRetryException;
import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueRID;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IStructLink;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.orient.recordstruct.value.ValueUpdatableAbstract;
import eu.velvevo.orient.tools.check.CheckDb;
import eu.velvevo.orient.tools.check.ICheckValueAdapter;
import eu.velvevo.orient.tools.rebuild.IRebuildValueAdapter;
import eu.velvevo.orient.tools.rebuild.Rebuild;

public class ValueLinkTiny extends ValueUpdatableAbstract<ILink> implements IValueLink.IValueLinkInternal, IValueInitable, IRebuildValueAdapter, ICheckValueAdapter {

  /**
   * Définit la structure du lien valide avec l'objet.
   */
  protected IStructLink<IValueLink> fStruct;
  /**
   * Id ORID persistant de l'objet lié. C'est l'id associé à fOriginalLinkedRecord.
   */
  protected ValueRID fOriginalLinkedRid;
  /**
   * Id ORID courante. Cela peut être l'id sauvé ou un id temporaire en cours de modification.
   */
  protected ValueRID fLinkedRid;

  /**
   * Pojo avec l'objet dont l'Id est fOriginalLinkedRid, chargé à la demande.
   */
  protected IRecordStruct<? extends IValue<?>> fOriginalLinkedRecord;

  /**
   * Pojo modifié avec l'objet dont l'Id est fLinkedRid. Il peut être null, dans ce cas, le pojo sera
   * chargé à la demande.
   */
  protected IRecordStruct<? extends IValue<?>> fLinkedRecord;

  /**
   * Indique si fLinked doit être considéré comme "slave", c-a-d. si ce lien est détruit, l'objet slave doit être détruit.
   */
  protected boolean fLinkedIsSlave;
  
  /** 
   * Activé pendant le traitement de la suppression de ce lien pour éviter toute réentrance.
   */
  protected boolean fReentrancyGuard = false;


  @Override
  public IStructLink<IValueLink> getStruct() {
    return fStruct;
  }

  @Override
  public ILink getPojo() {
    return this;
  }

  @Override
  public ORID getLinkerId() {
    return fOwner.getMainRecord().getIdentity();
  }

  @Override
  public IRecordStruct<IValue<?>> getLinker() {
    return fOwner.getMainRecord();
  }

  @Override
  public ORID getLinkedId() {
    if (fLinkedRecord != null)
      return fLinkedRecord.getIdentity();
    return fLinkedRid;
  }

  @Override
  public IRecordStruct<? extends IValue<?>> getLinked() {
    if (fLinkedRecord != null)
      return fLinkedRecord;
    // An invalid rid means no target yet, so a new record instance is created and cached as the
    // target.
    if (fLinkedRid.isValid()) {
      fLinkedRecord = getDb().load(fLinkedRid.getPojo());
      // A missing target is only traced, and null is cached, so later calls reload it.
      if(fLinkedRecord == null) {
        LogMgr.publishTrace("Linked id '"+fLinkedRid.getPojo()+"' is not found from record '"+getRecord().getIdentity()+"'.");
      }
    } else {
      fLinkedRecord = getDb().newInstance();
    }
    return fLinkedRecord;
  }

  @Override
  public IValueLink getLinkValueInLinker() {
    return this;
  }

  @Override
  public String getLinkKey() {
    return "";
  }

  @Override
  public <RET extends IValue<?>> RET getLinkProperties() {
    return null;
  }

  @Override
  public boolean isBiDirectional() {
    return getStruct().isBidirectional();
  }

  @Override
  public boolean isLinkedIsSlave() {
    return fLinkedIsSlave;
  }

  /**
   * While this link is deleting its own targets, deletions it triggers must not loop back into it,
   * so noAction is reported.
   */
  @Override
  public IValueLink.OnLinkedDeletion onLinkedDeletion() {
    if (fReentrancyGuard)
      return IValueLink.OnLinkedDeletion.noAction;
    else
      return getStruct().onLinkedDeletion();
  }

  @Override
  public boolean setBiDirectional(boolean pIsBiDir) {
    return false;
  }

  @Override
  public void setLinkedId(ORID pLinkedRid) {
    if (pLinkedRid != null) {
      if (fLinkedRid.equals(pLinkedRid))
        return;
    } else if (!fLinkedRid.isValid())
      return;

    // While fLinkedRid is still the same instance as fOriginalLinkedRid, a fresh ValueRID is
    // created so the persisted original id is not overwritten; once they differ, the current
    // instance is mutated in place.
    if (fLinkedRid == fOriginalLinkedRid) {
      // Assignation d'un nouveau rid
      if (pLinkedRid == null)
        fLinkedRid = new ValueRID();
      else
        fLinkedRid = new ValueRID(pLinkedRid);
    } else {
      if (pLinkedRid == null)
        fLinkedRid.reset();
      else
        fLinkedRid.copyFrom(pLinkedRid);
    }
    // The cached record may belong to the previous id, so it is dropped; setLinked restores it
    // right after this call when it already has the record.
    fLinkedRecord = null; // sinon obligatoirement le même
    setDirty();
  }

  @Override
  public void setLinked(IRecordStruct<? extends IValue<?>> pLinked) {
    setLinkedId(pLinked != null ? pLinked.getIdentity() : null);
    // Must follow setLinkedId, which clears fLinkedRecord; reversing the two lines would lose the
    // given record.
    fLinkedRecord = pLinked;
  }

  @Override
  public boolean setLinkedIsSlaveForNextSave(boolean pLinkedIsSlave) {
    fLinkedIsSlave = pLinkedIsSlave;
    return true;
  }

  @Override
  public boolean setOnLinkedDeletion(IValueLink.OnLinkedDeletion pOnLinkedDeletion) {
    return false;
  }

  @Override
  public boolean setLinkTypeName(String pName) {
    return false;
  }

  @Override
  public boolean setLinkKey(String pKey) {
    return false;
  }

  @Override
  public boolean setLinkProperties(IValue<?> pProperties) {
    return false;
  }

  @Override
  public IValueRevLinks<?> getRevLinksValueInLinked() {
    return getLinked().getRevLinks(getStruct().getRevLinksStruct());
  }

  @Override
  public boolean removeValue() {
    // When the guard is set, onPersist is already handling this removal, so the owner is not asked
    // again and false is returned.
    if (!fReentrancyGuard) { // sinon onPersist détecte déjà la suppression : rien à faire
      Object vResult = fOwner.onOwnedValueEvent("removeThisValue", this, null);
      return vResult == Boolean.TRUE;
    }
    return false;
  }

  @Override
  public boolean isLinkValueBindedWith(ILink pLink) {
    // Two links match only when the given link's reverse-links structure is the very instance
    // declared by this link's structure.
    if (pLink.getAdapted(IValueRevLinks.class).getStruct() != getStruct().getRevLinksStruct())
      return false;
    return true;
  }

  // ///////////////////////////////////////
  //
  // Adapters
  //
  // ///////////////////////////////////////

  @Override
  public <I> I getAdapted(Class<I> pInterface) {
    if (pInterface == IRebuildValueAdapter.class)
      return (I) this;
    else if (pInterface == ICheckValueAdapter.class)
      return (I) this;
    else
      return null;
  }

  @Override
  public void rebuildValue(Rebuild pRebuildProcess, IValue<?> pValue) {
    if (pRebuildProcess.getCurrentStage() == Rebuild.RebuildStage.rebuildValues) {
      try {
        if (isBiDirectional()) {
          IRecordStruct<? extends IValue<?>> vLinked = getOriginalLinkedRecord();
          if (vLinked != null) {
            vLinked.getOrCreateRevLinks(getStruct().getRevLinksStruct()).addRevLink(this);
            vLinked.save();
          }
        }
      } catch (ONeedRetryException e) {
        // On a retry exception the cached records are dropped through the detach event and the
        // rebuild is retried; it recurses with no limit for as long as the exception repeats.
        onEvent("detach", false, false, null);
        rebuildValue(pRebuildProcess, pValue);
      }
    }
  }

  @Override
  public void checkValue(CheckDb pCheckProcess, IValue<?> pValue, StringBuilder pResults) {
    if (isBiDirectional() && fOriginalLinkedRid != null && fOriginalLinkedRid.isPersistent()) {
      IRecordStruct<? extends IValue<?>> vLinked = getOriginalLinkedRecord();
      if (vLinked != null) {
        IValueRevLinks<?> vRevLink = vLinked.getOrCreateRevLinks(getStruct().getRevLinksStruct());
        if (vRevLink == null) {
          pResults.append("Missing RevLink in linked record '" + vLinked.getIdentity() + "' for link '" + getStruct() + "' defined in linker record '" + getRecord().getIdentity() + "'.\n");
        } else {
          ORID vLinkerId = getRecord().getIdentity();
          // The labelled block lets the loop skip the error line once any reverse link points back
          // to this linker.
          checkLinkBack: {
            for (ILink vLink : (Iterable<ILink>) vRevLink.getLinks()) {
              if (vLink.getLinkerId().equals(vLinkerId))
                break checkLinkBack;
            }
            pResults.append("Missing RevLink in linked record '" + vLinked.getIdentity() + "' for link '" + getStruct() + "' defined in linker record '" + getRecord().getIdentity() + "'.\n");
          }
        }
      } else {
        pResults.append("Invalid link '" + getStruct() + "' defined in linker record '" + getRecord().getIdentity() + "' to this non existing record '" + fOriginalLinkedRid + "'.\n");
      }
    }
  }

  protected IRecordStruct<? extends IValue<?>> getOriginalLinkedRecord() {
    if (fOriginalLinkedRid == null) {
      return null;
    }
    if (fOriginalLinkedRecord != null) {
      return fOriginalLinkedRecord;
    }

    // When original and current ids are equal, getLinked is reused so both caches share one loaded
    // record.
    if (fOriginalLinkedRid.equals(fLinkedRid)) {
      fOriginalLinkedRecord = getLinked();
    } else if (fOriginalLinkedRid.isValid()) {
      fOriginalLinkedRecord = getDb().load(fOriginalLinkedRid.getPojo());
    } else {
      fOriginalLinkedRecord = getDb().newInstance();
    }
    return fOriginalLinkedRecord;
  }

  // ///////////////////////////////////////
  //
  // Implémentation des lifeCycles
  //
  // ///////////////////////////////////////

  @Override
  public final void onPersist(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    // Runs only for a removed value or a dirty link; the flag is cleared first so nested saves
    // triggered below see the link as clean.
    if (pRemovedValue || fDirty) {
      if (fDirty) {
        fDirty = false;
      }

      ILink vOriginalLink = null;
      // vDb is obtained lazily; each first use also forces a transaction and keeps the main record
      // in it, so read-only persists open no transaction.
      IDatabase vDb = null; // ATTENTION, c'est à nous de l'initialiser dès qu'on a besoin de faire une requete
      if (pRemovedValue) {
        // With the guard already set, this call comes from the link's own cascade deletion and
        // nothing is done.
        if (!fReentrancyGuard) {
          try {
            fReentrancyGuard = true;

            // Destruction des liens et de l'objet si on l'avait (ORIGINAL).
            if (fOriginalLinkedRid != null && fOriginalLinkedRid.isValid()) {
              IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
              if (vOriginalRec != null) {
                // A slave target is deleted outright, which also removes its reverse links; only a
                // non-slave bidirectional target needs its reverse link removed by hand.
                if (isLinkedIsSlave()) {
                  // Le record originalement lié est détruit
                  if (vDb == null) {
                    vDb = getDb();
                    vDb.enforceTransaction();
                    vDb.keepRecordInTransaction(getMainRecord());
                  }
                  vDb.delete(vOriginalRec);
                } else if (isBiDirectional()) {
                  // destruction du revlink original
                  if (vOriginalLink == null) {
                    if (vDb == null) {
                      vDb = getDb();
                      vDb.enforceTransaction();
                      vDb.keepRecordInTransaction(getMainRecord());
                    }
                    vOriginalLink = getOriginalLink();
                  }

                  IValueRevLinks<?> vRevLinks = vOriginalRec.getRevLinks(getStruct().getRevLinksStruct());
                  if (vRevLinks != null) {
                    vRevLinks.removeRevLink(vOriginalLink);
                    vOriginalRec.save();
                  }
                }
              }
            }

            // Destruction de l'objet CURRENT si il est slave et différent de l'objet original
            if (isLinkedIsSlave() && fLinkedRid != null && fLinkedRid.isPersistent() && (fOriginalLinkedRid == null || !fOriginalLinkedRid.equals(fLinkedRid))) {
              IRecordStruct<? extends IValue<?>> vRec = getLinked();
              if (vRec != null) {
                // Garde contre la réentrance pendant la suppression du record lié
                try {
                  fReentrancyGuard = true;
                  if (vDb == null) {
                    vDb = getDb();
                    vDb.enforceTransaction();
                    vDb.keepRecordInTransaction(getMainRecord());
                  }
                  vDb.delete(vRec);
                } finally {
                  fReentrancyGuard = false;
                }

              }
            }
          } finally {
            fReentrancyGuard = false;
          }
          //On remet à 0 les infos originales puisque cette ValueLink n'existe plus (au cas où)
          fOriginalLinkedRid = null;
          fOriginalLinkedRecord = null;
          fLinkedRecord = null;
          fLinkedIsSlave = fStruct.isLinkedIsSlave();
        } // Else, en cas de réentrance, rien à faire.
      } else {
        // On remplace le rid TMP par le rid créé s'il y en avait un et on met à jour le lien si besoin.        
        boolean vNeedSaveLinked = false;
        if (fLinkedRecord != null) {
          // A new linked record gets a real rid before the reverse link stores this linker's
          // reference, and setLinked puts that rid into fLinkedRid.
          if (fLinkedRecord.getIdentity().isNew()) { // Cas d'un nouvel objet,
            getDb().enforceRid(fLinkedRecord);// On lui impose un rid réel
            setLinked(fLinkedRecord); // Et il faut que le ValueRID soit à jour
            vNeedSaveLinked = true;
          }
          // Keeps fLinkedRid equal to the cached record's identity even when that record was not
          // new.
          fLinkedRid.copyFrom(fLinkedRecord.getIdentity());// Normalisation de fLinkedRid
        }

        // Destruction de l'ancien lien ET DE L'OBJET (ORIGINAL) si l'objet lié a changé.
        if (fOriginalLinkedRid != null && fOriginalLinkedRid.isValid() && !fOriginalLinkedRid.equals(fLinkedRid)) {
          IRecordStruct<? extends IValue<?>> vOriginalRec = getOriginalLinkedRecord();
          if (vOriginalRec != null) {
            if (isLinkedIsSlave()) {
              // Le record originalement lié est détruit
              if (vDb == null) {
                vDb = getDb();
                vDb.enforceTransaction();
                vDb.keepRecordInTransaction(getMainRecord());
              }
              vDb.delete(vOriginalRec);
            } else if (isBiDirectional()) {
              // destruction du revlink original
              if (vOriginalLink == null) {
                if (vDb == null) {
                  vDb = getDb();
                  vDb.enforceTransaction();
                  vDb.keepRecordInTransaction(getMainRecord());
                }
                vOriginalLink = getOriginalLink();
              }
              vOriginalRec.getOrCreateRevLinks(getStruct().getRevLinksStruct()).removeRevLink(vOriginalLink);
              vOriginalRec.save();
            }
          }
        }

        // Et ensuite revLink
        if (fLinkedRid.isValid() && isBiDirectional()) {
          if (vDb == null) {
            vDb = getDb();
            vDb.enforceTransaction();
            vDb.keepRecordInTransaction(getMainRecord());
          }
          // A reverse link is added for a new target, or removed and re-added when the same
          // target's link properties changed per isBspDirty.
          boolean vIsNewLink = fOriginalLinkedRid == null || !fOriginalLinkedRid.equals(fLinkedRid);
          boolean vIsUpdated = (!vIsNewLink) && isBspDirty();
          if (vIsNewLink || vIsUpdated) { // Création du lien, ou update du link (donc suppression + création)
            IRecordStruct<? extends IValue<?>> vRec = getLinked();
            if (vRec != null) {
              ORID vLinker = getLinkerId();
              // The reverse link stores the linker id, so a linker not yet stored is given a real
              // rid first.
              if (vLinker.isNew()) { // Le linker n'est peut-être pas encore stocké => On crée un rid réel
                vLinker = getDb().enforceRid(fOwner.getMainRecord());
              }
              IValueRevLinks<?> vLinkers = vRec.getOrCreateRevLinks(getStruct().getRevLinksStruct());
              if (vIsUpdated) { // cas d'un update, il faut effacer l'ancien revLink
                if (vOriginalLink == null) {
                  vOriginalLink = getOriginalLink();
                }
                vLinkers.removeRevLink(vOriginalLink);
              }
              vLinkers.addRevLink(this);
              // Les revLinks du record lié ont été modifiés => Faut le sauver.
              vNeedSaveLinked = true;
            }
          }
        }

        // When the linker points to itself, the record being persisted already carries the reverse
        // links, so no separate save is made.
        if (vNeedSaveLinked && !pRecord.getIdentity().equals(fLinkedRid)) { // Pas de save séparé si le record lié est le record en cours de persistance
          getDb().enforceTransaction();
          fLinkedRecord.save();
        }

        // After a save, the current id becomes the original, and both fields share one instance
        // again as after loading.
        fOriginalLinkedRid = fLinkedRid;
        // Only a pinned record keeps the linked record cached; otherwise the cache may go stale
        // after the transaction and is dropped.
        if (Boolean.TRUE.equals(getRecord().isPinned())) { // Record épinglé : on conserve le record lié en cache
          fOriginalLinkedRecord = fLinkedRecord;
        } else {
          fOriginalLinkedRecord = null; // Ce record n'est plus le bon => il faut le perdre
          fLinkedRecord = null;
        }
        fLinkedIsSlave = fStruct.isLinkedIsSlave();
      }
      onPersistProps(pStep, pRecord, pRemovedValue);
    }
  }

  protected void onPersistProps(IValue.PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
  }

  /**
   * Always false here, so this class never reports a properties update; subclasses with properties
   * override it.
   */
  protected boolean isBspDirty() {
    return false;
  }

  /**
   * Here the link itself stands for its original state; subclasses may return a snapshot to match
   * the stored reverse link.
   */
  protected ILink getOriginalLink() {
    return this;
  }

  @Override
  public <RET extends IValue<ILink>> RET copyFrom(IValue<?> pFromValue, IValue.CopyObjective pObjective) {
    // Throws ClassCastException if the source is not a ValueLinkTiny.
    ValueLinkTiny vFrom = (ValueLinkTiny) pFromValue;
    // fStruct inchangé
    setLinkedId(vFrom.getLinkedId());
    // Option cache
    if (vFrom.fLinkedRecord != null) {
      fLinkedRecord = vFrom.fLinkedRecord;
    }
    return (RET) this;
  }

  // ///////////////////////////////////////
  //
  // Visiteurs et événements
  //
  // ///////////////////////////////////////

  @Override
  public final IValueVisitor.Result accept(IValueVisitor pVisitor) {
    IValueVisitor.Result vResult = pVisitor.visitValue(this);
    // Properties are visited only when the visitor asks to go on; a stop from them ends the whole
    // visit.
    if (vResult == IValueVisitor.Result.gotoNext && acceptOnProps(pVisitor) == IValueVisitor.Result.stopVisiting) {
      return IValueVisitor.Result.stopVisiting;
    }
    return vResult.returnResult();
  }

  protected IValueVisitor.Result acceptOnProps(IValueVisitor pVisitor) {
    return fLinkedRid.accept(pVisitor);
  };

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Reference comparison: only the interned literal "detach" matches, not an equal string built
    // at runtime.
    if (pEvent == "detach") {
      fOriginalLinkedRecord = null; // Ce record n'est plus le bon => il faut le perdre
      fLinkedRecord = null;
    }
    fLinkedRid.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  // ///////////////////////////////////////
  //
  // Implémentation IStructWriter et IStructReader
  //
  // ///////////////////////////////////////  

  @Override
  public final void writeValue(IStructWriter pWriter) {
    pWriter.startValue(getStruct(), 0);
    writeLink(pWriter);
    pWriter.endValue(getStruct());
  }

  protected void writeLink(IStructWriter pWriter) {
    // A temporary rid cannot be written, so a dirty linked record is saved first to obtain its
    // real identity.
    if (fLinkedRid.isNew()) {
      if (fLinkedRecord != null && fLinkedRecord.isDirty()) {
        // Désolé cette méthode n'est pas censé toucher au DB (même si ça doit n'être qu'un save de plus :( )
        fLinkedRecord.save();
        // Mise à jour du rid avec l'identité attribuée par le save
        fLinkedRid.copyFrom(fLinkedRecord.getIdentity());
      }
    }
    fLinkedRid.writeValue(pWriter);
  }

  @Override
  public void initFromStream(IStruct<?> pStruct, StructReader pReader, int pLen, boolean pInitFromDb) {
    fStruct = (IStructLink<IValueLink>) pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    // A value read from a stream not coming from the database must be persisted, so it starts
    // dirty.
    fDirty = !pInitFromDb;
    fLinkedRid = (ValueRID) pReader.getAsValue();
    // Both fields point to one instance on load, so the reference test in setLinkedId can tell
    // "never changed since load" from "already reassigned".
    fOriginalLinkedRid = fLinkedRid; // Même instance volontairement : setLinkedId compare les références pour savoir s'il faut créer un nouveau ValueRID.
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fStruct = (IStructLink<IValueLink>) pStruct;
    fLinkedIsSlave = fStruct.isLinkedIsSlave();
    // A null or unsupported pojo gives an empty link; a record pojo also fills the cache so
    // getLinked needs no load.
    if (pPojo == null) {
      fLinkedRid = new ValueRID();
    } else if (pPojo instanceof ORID) {
      fLinkedRid = new ValueRID((ORID) pPojo);
    } else if (pPojo instanceof IRecordStruct) {
      fLinkedRid = new ValueRID(((IRecordStruct<?>) pPojo).getIdentity());
      fLinkedRecord = (IRecordStruct<? extends IValue<?>>) pPojo;
    } else {
      // Type de pojo non géré : lien vide
      fLinkedRid = new ValueRID();
    }
  }
}
