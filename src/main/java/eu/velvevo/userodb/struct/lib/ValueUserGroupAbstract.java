/*
 * Base for users and groups: account, nicknames, group memberships stored as links, granted and
 * refused roles, touch stamp, email, category, flag bits and a disable end date. Subclasses call
 * the protected write and read helpers from writeValue and initFromStream, in matching order, so
 * each helper owns one fixed slice of the stream. onPersist, accept and onEvent pass each call on
 * to the group list and the stamp as well, so these nested values take part in persistence,
 * visiting and events. Most setters mark the value dirty.
 */
package eu.velvevo.userodb.struct.lib;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.IValueVisitor;
import eu.velvevo.orient.recordstruct.IValueVisitor.Result;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.lib.base.ValueList;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueString;
import eu.velvevo.orient.recordstruct.link.IValueLink;
import eu.velvevo.orient.recordstruct.types.TypesBase;
import eu.velvevo.orient.recordstruct.value.ValueExtendableAbstract;
import eu.velvevo.orient.struct.lib.synch.SynchTypes;
import eu.velvevo.orient.struct.lib.synch.ValueStamp;
import eu.velvevo.userodb.UserOdbMgr;
import eu.velvevo.userodb.config.UserOdbTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ValueUserGroupAbstract<T> extends ValueExtendableAbstract<T> implements IValueInitable, IValueUser {
  /**
   * Legacy status byte values, which only readDeleted interprets when reading older record
   * versions.
   */
  private static final byte USERSTATUS_DISABLED = 2;
  private static final byte USERSTATUS_DELETED = 3;

  /**
   * Bit masks within fFlags that can be combined. For example, 3 means deleted and hidden.
   */
  public static final byte FLAG_DELETED = 1;
  public static final byte FLAG_HIDDEN = 2;
  public static final byte FLAG_READONLY = 4;


  /**
   * Disable end date of 0 means enabled. Long.MAX_VALUE means disabled with no end. Any other
   * positive value is an end time in epoch milliseconds, compared with System.currentTimeMillis().
   */
  public static final long USERDISABLED_FALSE = 0;
  public static final long USERDISABLED_TRUE = Long.MAX_VALUE;

  protected String fAccount;

  protected String[] fNickNames;

  protected ValueList<IValueLink> fGroups;
  protected String[] fGrantedRoles;
  protected String[] fRefusedRoles;

  protected ValueStamp fStamp;
  protected String fEmail;
  protected String fCateg;

  protected byte fFlags;
  protected long fDisabledEndDt;

  protected ValueUserGroupAbstract() {
  }

  protected ValueUserGroupAbstract(String pAccount, IValueOwnerAware pOwner) {
    super(pOwner);
    // Sets the account and gives the new value a fresh stamp.
    this.initFromPojo(this.getStruct(), pAccount);
  }

  public String getAccount() {
    return fAccount;
  }
  
  public String getCateg() {
    return fCateg;
  }
  
  public void setCateg(String pCateg) {
    // An empty category is stored as null, which matches what readCateg does on load.
    if(pCateg != null && pCateg.isEmpty()) {
      fCateg = null;
    }
    else {
      fCateg = pCateg;
    }
    setDirty();
  }

  public String getEmail() {
    return fEmail;
  }

  public void setEmail(String pEmail) {
    fEmail = pEmail;
    setDirty();
  }

  public boolean isDisabled() {
    // Example: an end date of now plus 60000 keeps this true for about a minute. A value of 0, or
    // a time already past, returns false.
    if (fDisabledEndDt == Long.MAX_VALUE) {
      return true;
    } else if (fDisabledEndDt > 0 && fDisabledEndDt > System.currentTimeMillis()) {
      return true;
    }
    return false;
  }

  public boolean isDeleted() {
    return (fFlags & FLAG_DELETED) == FLAG_DELETED;
  }

  public void setDeleted(boolean pDeleted) {
    if (isDeleted() != pDeleted) {
      // XOR flips the bit. That is correct here only because the guard has already checked that
      // the bit differs from the requested state.
      fFlags ^= FLAG_DELETED;
      setDirty();
    }
  }

  public boolean isHidden() {
    return (fFlags & FLAG_HIDDEN) == FLAG_HIDDEN;
  }

  public void setHidden(boolean pHidden) {
    if (isHidden() != pHidden) {
      fFlags ^= FLAG_HIDDEN;
      setDirty();
    }
  }

  public boolean isReadOnly() {
    return (fFlags & FLAG_READONLY) == FLAG_READONLY;
  }

  public void setReadOnly(boolean pReadOnly) {
    if (isReadOnly() != pReadOnly) {
      fFlags ^= FLAG_READONLY;
      setDirty();
    }
  }

  public long getDisabledEndDt() {
    // An open-ended disable is reported as 0, the same as enabled. Use isDisabled to tell the two
    // apart.
    return fDisabledEndDt == Long.MAX_VALUE ? 0l : fDisabledEndDt;
  }

  public void setDisabled(boolean pDisabled) {
    setDisabledEndDt(pDisabled ? USERDISABLED_TRUE : USERDISABLED_FALSE);
  }

  public void setDisabledEndDt(long pDisabledEndDt) {
    // A negative end date is clamped to 0, which means enabled.
    if (pDisabledEndDt < 0) {
      pDisabledEndDt = 0;
    }
    if (fDisabledEndDt != pDisabledEndDt) {
      fDisabledEndDt = pDisabledEndDt;
      setDirty();
    }
  }

  public ValueStamp getStamp() {
    return fStamp;
  }

  /**
   * The names come from each link's properties, where setGroups stores the group account. The
   * result is null when there is no list and an empty array when the list is empty.
   */
  public String[] getGroups() {
    if (fGroups == null) {
      return null;
    }

    int vSize = fGroups.size();
    String[] vResult = new String[vSize];
    for (int i = 0; i < vSize; ++i) {
      IValueLink vLink = fGroups.get(i);
      vResult[i] = vLink.getLinkProperties().getPojo().toString();
    }
    return vResult;
  }

  public String[] getNickNames() {
    return fNickNames;
  }

  public String[] getGrantedRoles() {
    return fGrantedRoles;
  }

  public String[] getRefusedRoles() {
    return fRefusedRoles;
  }

  public void setNickNames(String[] pNickNames) {
    fNickNames = pNickNames;
    setDirty();
  }

  public void setGroups(UserOdbMgr.UsrInMem[] pGroups) {
    // Rebuilds the list in the order of pGroups. Existing links are indexed by account name and
    // the list is cleared. A group already present keeps its link; any other group gets a new link
    // to its rid, labelled with its account.
    if (pGroups == null || pGroups.length == 0) {
      if (fGroups != null && fGroups.size() > 0) {
        fGroups.clear();
      }
    } else {
      Map<String, IValueLink> vCurrent;
      if (fGroups == null) {
        fGroups = TypesBase.LIST.toValue(null, this);
        // This map is only read from, so the shared immutable empty map is enough.
        vCurrent = Collections.EMPTY_MAP;
      } else {
        vCurrent = new HashMap<String, IValueLink>();
        for (IValueLink vValueLink : fGroups) {
          vCurrent.put(vValueLink.getLinkProperties().getPojo().toString(), vValueLink);
        }
        fGroups.clear();
      }

      for (UserOdbMgr.UsrInMem vGroup : pGroups) {
        IValueLink vLink = vCurrent.get(vGroup.getAccount());
        if (vLink == null) {
          vLink = UserOdbTypes.LINK_USER_ISMEMBER.toValue(vGroup.getRid(), this);
          vLink.setLinkProperties(new ValueString(vGroup.getAccount()));
        } else {
          // The old link came from the list that was just cleared, so it is copied for a move into
          // fGroups before being added again.
          vLink = (IValueLink) vLink.copy(fGroups, CopyObjective.forMove);
        }
        fGroups.add(vLink);
      }
    }
  }

  public void setGrantedRoles(String[] pAllowRoles) {
    fGrantedRoles = pAllowRoles;
    setDirty();
  }

  public void setRefusedRoles(String[] pDenyRoles) {
    fRefusedRoles = pDenyRoles;
    setDirty();
  }

  public void renameAccount(String pAccount) {
    fAccount = pAccount;
    setDirty();
  }

  @Override
  public void onPersist(PersistEvent pStep, IRecordStruct<?> pRecord, boolean pRemovedValue) {
    super.onPersist(pStep, pRecord, pRemovedValue);
    if (fGroups != null) {
      fGroups.onPersist(pStep, pRecord, pRemovedValue);
    }
    if (fStamp != null) {
      fStamp.onPersist(pStep, pRecord, pRemovedValue);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public <RET extends IValue<T>> RET copyFrom(IValue<?> pFromValue, CopyObjective pObjective) {
    ValueUserGroupAbstract<?> vFrom = ((ValueUserGroupAbstract<?>) pFromValue);
    fAccount = vFrom.fAccount;
    if (fGroups != null) {
      // Copying requires a target with no group list yet. Otherwise an ScException is thrown.
      throw new ScException("Merge user groups not implemented.");
    }
    fGroups = vFrom.fGroups != null ? (ValueList<IValueLink>) vFrom.fGroups.copy(this, pObjective) : null;
    fGrantedRoles = vFrom.fGrantedRoles;
    fRefusedRoles = vFrom.fRefusedRoles;
    // The stamp is taken over only for a move. For any other objective the target keeps its own
    // stamp.
    if (pObjective == CopyObjective.forMove) {
      if (vFrom.fStamp != null) {
        if (fStamp == null) {
          fStamp = (ValueStamp) vFrom.fStamp.copy(this, pObjective);
        } else {
          fStamp.copyFrom(vFrom.fStamp, pObjective);
        }
      }
    }
    return (RET) this;
  }

  @Override
  public Result accept(IValueVisitor pVisitor) {
    // Visits this value first. If the visitor says to go on, it then visits the groups and stamp,
    // then the extension. A stopVisiting result from any child ends the walk at once.
    Result vResult = pVisitor.visitValue(this);
    if (vResult == Result.gotoNext) {
      if (acceptUserGroup(pVisitor) == Result.stopVisiting) {
        return Result.stopVisiting;
      }
      if (acceptExtandable(pVisitor) == Result.stopVisiting) {
        return Result.stopVisiting;
      }
    }

    return vResult.returnResult();
  }

  @Override
  public void onEvent(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    // Unmarshalling happens first so that the nested values exist before the event is dispatched
    // to them.
    if (pForceUnmarshall) {
      unmarshall();
    }
    onEventUserGroup(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    onEventExtandable(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
  }

  @Override
  public void initFromPojo(IStruct<?> pStruct, Object pPojo) {
    fAccount = pPojo != null ? pPojo.toString() : null;
    // Each call replaces the stamp with a new one owned by this value.
    fStamp = SynchTypes.STAMP.toValue(null, this);
  }

  protected Result acceptUserGroup(IValueVisitor pVisitor) {
    if (fGroups != null) {
      if (fGroups.accept(pVisitor) == Result.stopVisiting) {
        return Result.stopVisiting;
      }
    }

    if (fStamp != null) {
      if (fStamp.accept(pVisitor) == Result.stopVisiting) {
        return Result.stopVisiting;
      }
    }

    return Result.gotoNext;
  }

  protected void onEventUserGroup(String pEvent, boolean pForceUnmarshall, boolean pDispatchInSubRecord, Object pParams) {
    if (fGroups != null) {
      fGroups.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
    if (fStamp != null) {
      fStamp.onEvent(pEvent, pForceUnmarshall, pDispatchInSubRecord, pParams);
    }
  }

  protected void writeTouchStamp(IStructWriter pWriter) {
    // fStamp must be non-null here, as set by initFromPojo or readTouchStamp.
    fStamp.writeValue(pWriter);
  }

  protected void writeFlags(IStructWriter pWriter) {
    pWriter.addAsByte(fFlags);
  }

  protected void writeDisabled(IStructWriter pWriter) {
    // An end date that has already passed is reset to 0 in memory and written as 0. Example: an
    // end of 1000 when the clock reads 5000 becomes 0. Long.MAX_VALUE never expires.
    if (fDisabledEndDt > 0 && fDisabledEndDt < System.currentTimeMillis()) {
      fDisabledEndDt = USERDISABLED_FALSE;
    }
    pWriter.addAsLongDynLength(fDisabledEndDt);
  }

  protected void writeCateg(IStructWriter pWriter) {
    pWriter.addAsString(fCateg);
  }
  
  protected void writeEmail(IStructWriter pWriter) {
    pWriter.addAsString(fEmail);
  }

  protected void writeGroupsAndRoles(IStructWriter pWriter) {
    // An empty list is written as null, exactly like a missing list.
    if (fGroups != null && fGroups.size() > 0) {
      fGroups.writeValue(pWriter);
    } else {
      ValueNull.NULL.writeValue(pWriter);
    }

    // Each role array is written as a count followed by that many strings. A null array is written
    // with count 0. readGroupsAndRoles mirrors this layout.
    pWriter.addAsIntDynLength(fGrantedRoles != null ? fGrantedRoles.length : 0);
    if (fGrantedRoles != null) {
      for (String vRole : fGrantedRoles) {
        pWriter.addAsString(vRole);
      }
    }
    pWriter.addAsIntDynLength(fRefusedRoles != null ? fRefusedRoles.length : 0);
    if (fRefusedRoles != null) {
      for (String vRole : fRefusedRoles) {
        pWriter.addAsString(vRole);
      }
    }
  }

  protected void writeNickNames(IStructWriter pWriter) {
    pWriter.addAsIntDynLength(fNickNames != null ? fNickNames.length : 0);
    if (fNickNames != null) {
      for (String vNick : fNickNames) {
        pWriter.addAsString(vNick);
      }
    }
  }

  protected void readCateg(StructReader pReader) {
    fCateg= pReader.getAsString();
    // An empty category becomes null, matching setCateg.
    if(fCateg.isEmpty()) {
      fCateg = null;
    }
  }
  protected void readEmail(StructReader pReader) {
    fEmail = pReader.getAsString();
  }

  protected void readDeleted(StructReader pReader) {
    byte vVal = pReader.getAsByte();
    if (vVal == USERSTATUS_DELETED) {
      // A legacy deleted status sets both the deleted and hidden bits, and any other status clears
      // them. A disabled status means open-ended disable. A later readDisabledEndDt in the same
      // stream overwrites that value.
      fFlags |= FLAG_DELETED | FLAG_HIDDEN;
    } else {
      fFlags &= ~(FLAG_DELETED | FLAG_HIDDEN);
    }
    if (vVal == USERSTATUS_DISABLED) {
      fDisabledEndDt = USERDISABLED_TRUE;
    }
  }

  protected void readFlags(StructReader pReader) {
    fFlags = pReader.getAsByte();
  }

  protected void readDisabledEndDt(StructReader pReader) {
    fDisabledEndDt = pReader.getAsLongDynLength();
  }

  protected void readTouchStamp(StructReader pReader) {
    fStamp = (ValueStamp) pReader.getAsValue();
  }

  protected void readGroupsAndRoles(StructReader pReader) {
    // The owner is pushed so that the group list and its links are read with this value as their
    // owner. It is popped again after the roles are read.
    pReader.pushOwner(this);
    fGroups = (ValueList<IValueLink>) pReader.getAsValueOrNull();

    int vCountAllowRoles = pReader.getAsIntDynLength();
    // A count of 0 leaves the array as it was, which is null on a new value, rather than creating
    // an empty array.
    if (vCountAllowRoles > 0) {
      fGrantedRoles = new String[vCountAllowRoles];
      for (int i = 0; i < vCountAllowRoles; i++) {
        // Role names are interned, so equal names from many records share one String instance.
        fGrantedRoles[i] = pReader.getAsString().intern();
      }
    }
    int vCountDenyRoles = pReader.getAsIntDynLength();
    if (vCountDenyRoles > 0) {
      fRefusedRoles = new String[vCountDenyRoles];
      for (int i = 0; i < vCountDenyRoles; i++) {
        fRefusedRoles[i] = pReader.getAsString().intern();
      }
    }
    pReader.popOwner();
  }

  protected void readNickNames(StructReader pReader) {
    int vCount = pReader.getAsIntDynLength();
    // A count of 0 leaves fNickNames untouched, as with the role arrays.
    if (vCount > 0) {
      fNickNames = new String[vCount];
      for (int i = 0; i < vCount; i++) {
        fNickNames[i] = pReader.getAsString();
      }
    }
  }
}
