/*
 * Exposes one user or group account of the OrientDB-backed user manager. It combines a shared
 * in-memory entry (account, nicknames, groups, roles, record id) with the database record value,
 * which is loaded on first need and then cached. When the entry has no record id, readers return
 * fixed fallbacks: disabled and deleted are true, while read-only and hidden are false. Password
 * checks, auth-stamp checks, JSON output, extended properties and password hashing go to the auth
 * method that the manager returns for the name stored in the user record. The manager can swap the
 * entry and the value through resetAfterChange after an update.
 */
package eu.velvevo.userodb;

import com.orientechnologies.orient.core.id.ORID;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUserTouchStampable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.PasswordHasher;
import eu.velvevo.commons.user.UserAbstract;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.collections.CollectionUtil;
import eu.velvevo.commons.util.collections.IteratorWrapperBase;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.link.ILink;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;
import eu.velvevo.userodb.config.UserOdbTypes;
import eu.velvevo.userodb.struct.lib.ValueGroup;
import eu.velvevo.userodb.struct.lib.ValueUser;
import eu.velvevo.userodb.struct.lib.ValueUserGroupAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserOdb extends UserAbstract implements IUserGroupable, IUserRolable, IUserTouchStampable, IOdbUserAdapter {

  protected UserOdbMgr fUserMgr;
  /**
   * This is the in-memory entry shared with the manager. Account, nicknames, groups, roles and
   * auth-method data are read from it directly, without touching the database.
   */
  protected UserOdbMgr.UsrInMem fUserInMem;
  /**
   * Holds the record value cached by getValue, getValueUser or getValueGroup. It is replaced by
   * resetAfterChange, or when getUser on another instance assigns a value it has just loaded.
   */
  protected ValueUserGroupAbstract<?> fValue;

  protected UserOdb(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
    fUserMgr = pUserMgr;
    fUserInMem = pUserInMem;
  }

  // ****************************************
  // ******** Methodes Adapter

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapted(Class<T> pInterface) {
    // Interfaces implemented by this class return this, IUserMgr and IUsersUpdater return the
    // manager, and any other class yields null.
    if (pInterface == IUserGroupable.class) {
      return (T) this;
    }
    if (pInterface == IUserRolable.class) {
      return (T) this;
    }
    if (pInterface == IRolesCurrentUser.class) {
      return (T) this;
    }
    if (pInterface == IUserTouchStampable.class) {
      return (T) this;
    }
    if (pInterface == IOdbUserAdapter.class) {
      return (T) this;
    }
    if (pInterface == IUserMgr.class) {
      return (T) fUserMgr;
    }
    if (pInterface == PasswordHasher.class) {
      // The hasher comes from the auth method named in the user record, so it differs per
      // configured auth method.
      return fUserMgr.getAuthMethod(getValueUser().getAuthMethod(), true).getAdapted(pInterface);
    }
    if (pInterface == IUsersUpdater.class) {
      return (T) fUserMgr;
    }
    if (pInterface == UserOdb.class) {
      return (T) this;
    }
    return null;
  }

  // ****************************************
  // ******** Reader 

  @Override
  public String getAccount() {
    return fUserInMem.fAccount;
  }

  @Override
  public List<String> getNickNames() {
    // Returns null rather than an empty list when no nicknames are set. The list is a view backed
    // by the in-memory array.
    return fUserInMem.fNickNames != null ? Arrays.asList(fUserInMem.fNickNames) : null;
  }

  @Override
  public String getNickOrAccount() {
    // The first nickname wins: nicknames {bob, rob} give bob. Without nicknames, the account is
    // returned.
    return fUserInMem.fNickNames != null ? fUserInMem.fNickNames[0] : fUserInMem.fAccount;
  }

  @Override
  public EUserType getUserType() {
    return fUserInMem.getUserType();
  }

  @Override
  public String getGroupName() {
    if(getUserType() == EUserType.group) {
      ValueGroup vValue = getValueGroup();
      return vValue != null ? vValue.getName() : null;
    }
    return null;
  }

  @Override
  public String getCateg() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.getCateg() : null;
  }

  @Override
  public String getEmail() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.getEmail() : null;
  }

  @Override
  public String getLastName() {
    if(getUserType() == EUserType.group) {
      return null;
    }
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.getLastName() : null;
  }

  @Override
  public String getFirstName() {
    if(getUserType() == EUserType.group) {
      return null;
    }
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.getFirstName() : null;
  }

  @Override
  public boolean isDisabled() {
    ValueUserGroupAbstract<?> vValue = getValue();
    // With no record id there is no value, so the account counts as disabled and both
    // checkPassword and checkAuthStamp reject it.
    return vValue != null ? vValue.isDisabled() : true;
  }

  @Override
  public boolean isSuperAdmin() {
    if(getUserType() == EUserType.group) {
      return false;
    }
    ValueUser vValue = getValueUser();
    return vValue != null ? vValue.isSuperAdmin() : false;
  }

  @Override
  public boolean isDeleted() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.isDeleted() : true;
  }

  @Override
  public boolean isReadOnly() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.isReadOnly() : false;
  }

  @Override
  public boolean isHidden() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue != null ? vValue.isHidden() : false;
  }

  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // The order of checks matters. Groups return null at once. A disabled account fails before the
    // anonymous test, so a disabled anonymous user is refused. An anonymous user that is enabled
    // returns null with no password check.
    if(getUserType() == EUserType.group) {
      return null;
    }
    if(isDisabled()) {
      return EInvalidAuthCause.accountDisabled;
    }
    if (isAnonymous()) {
      return null;
    }
    if(pPassword == null || pPassword.length() == 0) {
      return EInvalidAuthCause.invalidPassword;
    }
    // Locks on this user so that concurrent checks for the same account reach the auth method one
    // at a time.
    synchronized (this) {
      ValueUser vValueUser = getValueUser();
      return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).checkPassword(this, vValueUser, pPassword, pOptions);
    }
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    if(getUserType() == EUserType.group) {
      return null;
    }
    if(isDisabled()) {
      return EInvalidAuthCause.accountDisabled;
    }
    if (isAnonymous()) {
      return null;
    }
    synchronized (this) {
      ValueUser vValueUser = getValueUser();
      return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).checkAuthStamp(this, vValueUser, pAuthStamp);
    }
  }

  @Override
  public List<String> getGroups() {
    if (fUserInMem.fGroups == null) {
      return Collections.EMPTY_LIST;
    }
    // Builds a fresh list of group account names on each call, taken from the direct group entries
    // only.
    ArrayList<String> vGroups = new ArrayList<>(fUserInMem.fGroups.length);
    for (UserOdbMgr.GroupInMem vGroup : fUserInMem.fGroups) {
      vGroups.add(vGroup.getAccount());
    }
    return vGroups;
  }

  @Override
  public String[] getFlattenedGroups() {
    return fUserInMem.getFlattenedGroups();
  }

  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    // Resolves the group by account through the manager's map. An unknown name or a non-group
    // account answers false instead of failing.
    UserOdbMgr.UsrInMem vUsr = fUserMgr.fUsers.get(pGroup);
    if (vUsr != null && vUsr.getUserType() == EUserType.group) {
      return fUserInMem.isInGroup((UserOdbMgr.GroupInMem) vUsr, pRecursive);
    }
    return false;
  }

  @Override
  public Collection<String> getGrantedRoles() {
    if (fUserInMem.fGrantedRoles == null) {
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableCollection(Arrays.asList(fUserInMem.fGrantedRoles));
  }

  @Override
  public Collection<String> getRefusedRoles() {
    if (fUserInMem.fRefusedRoles == null) {
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableCollection(Arrays.asList(fUserInMem.fRefusedRoles));
  }

  @Override
  public void overrideRoles(RolesSet pRoles) {
    fUserInMem.overrideRoles(pRoles);
  }

  @Override
  public RolesSet getInheritedRoles() {
    return fUserInMem.getInheritedRoles();
  }

  @Override
  public Long getTouchStamp() {
    // Reads the stamp from the record type that matches the account type. Returns null when there
    // is no record id.
    ValueUserGroupAbstract<?> vValue = getUserType() == EUserType.group ? getValueGroup() : getValueUser();
    return vValue != null ? vValue.getStamp().getPojo() : null;
  }

  public Iterator<IUser> listMembers() {
    // Finds members through reverse links of the is-member type that point at this group's record.
    // The value is read as a group, so this is meant for group accounts.
    ValueGroup vGroup = getValueGroup();
    IValueRevLinks<?> vRevLinks = vGroup.getOwnerRecord().getRevLinks(UserOdbTypes.REVLINKS_USER_ISMEMBER);
    if (vRevLinks == null) {
      return CollectionUtil.emptyIterator();
    }
    return new IteratorWrapperBase<IUser>(vRevLinks.getLinks().iterator()) {
      @Override
      public IUser next() {
        ILink vLnk = (ILink) fSub.next();
        // Each linker id is turned into an IUser only when the iterator advances, through getUser.
        return getUser(vLnk.getLinkerId());
      }
    };
  }

  public int countMembers() {
    ValueGroup vGroup = getValueGroup();
    // Counts the same reverse links as listMembers without loading any member record.
    IValueRevLinks<?> vRevLinks = vGroup.getOwnerRecord().getRevLinks(UserOdbTypes.REVLINKS_USER_ISMEMBER);
    if (vRevLinks == null) {
      return 0;
    }
    return vRevLinks.getLinks().size();
  }

  /**
   * Returns null when the entry has no record id. Otherwise it loads the record once through the
   * current thread's database and caches its value in fValue.
   */
  protected ValueUserGroupAbstract<?> getValue() {
    if (fUserInMem.fRid == null) {
      return null;
    }
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct<?>) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
    }
    return fValue;
  }

  /**
   * Performs the same lazy load as getValue, narrowed to the user value type. Callers test the
   * account type before using it.
   */
  protected ValueUser getValueUser() {
    if (fUserInMem.fRid == null) {
      return null;
    }
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct<?>) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
    }
    return (ValueUser) fValue;
  }

  /**
   * Performs the same lazy load as getValue, narrowed to the group value type.
   */
  protected ValueGroup getValueGroup() {
    if (fUserInMem.fRid == null) {
      return null;
    }
    if (fValue == null) {
      fValue = (ValueUserGroupAbstract<?>) ((IRecordStruct<?>) fUserMgr.fDbDriver.getThreadLocalDatabase().load(fUserInMem.fRid)).getValue();
    }
    return (ValueGroup) fValue;
  }

  /**
   * Called by the manager after a change so that this object reads the new entry and value without
   * reloading them.
   */
  public void resetAfterChange(UserOdbMgr.UsrInMem pUsrInMem, ValueUserGroupAbstract<?> pValueUser) {
    fUserInMem = pUsrInMem;
    fValue = pValueUser;
  }

  // ****************************************
  // ******** Json serializer 

  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // Writes the base properties first. For users it then writes the auth method name and that
    // method's own fields. Groups and each role set are written only when non-empty, and flattened
    // groups only when the matching option is true.
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    if(getUserType() == EUserType.user) {
      ValueUser vValueUser = getValueUser();
      pSerializer.key("authMethod").valString(vValueUser.getAuthMethod());
      fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).writeToJson(this, vValueUser, pSerializer, pOptions);
    }
    List<String> vGroups = getGroups();
    if(vGroups.size() > 0) {
      pSerializer.key(PROP_groups).valArray(vGroups);
    }
    Collection<String> vGrantedRoles = getGrantedRoles();
    if(vGrantedRoles.size() > 0) {
      pSerializer.key(PROP_grantedRoles).valArray(vGrantedRoles);
    }
    Collection<String> vRefusedRoles = getRefusedRoles();
    if(vRefusedRoles.size() > 0) {
      pSerializer.key(PROP_refusedRoles).valArray(vRefusedRoles);
    }
    // Inherited roles may be null, so they are guarded separately from the granted and refused
    // lists.
    Set<String> vInheritedRoles = fUserInMem.getInheritedRoles();
    if(vInheritedRoles != null && vInheritedRoles.size() > 0) {
      pSerializer.key(PROP_inheritedRoles).valArray(vInheritedRoles);
    }
    if(Options.isTrue(pOptions, PROP_flattenedGroups)) {
      pSerializer.key(PROP_flattenedGroups).valArray(getFlattenedGroups());
    }
    pSerializer.endObject();
  }

  // ****************************************
  // ******** Les getters de proprietes etendues

  @Override
  public Object getExtendedProperty(String pKey) {
    // Only user accounts have extended properties. The auth method, creation date and disabled-end
    // date come from the record; any other key is asked of the auth method.
    if(getUserType() == EUserType.user) {
      ValueUser vValueUser = getValueUser();
      if(pKey == "authMethod") {
        return vValueUser.getAuthMethod();
      } else if(pKey == PROP_userCreationDt) {
        return vValueUser.getCreationDt();
      } else if(pKey == PROP_disabledEndDt) {
        return vValueUser.getDisabledEndDt();
      } else {
        return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).getProperty(pKey, this, vValueUser);
      }
    } else {
      return null;
    }
  }

  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    // Anonymous users have no managed password. For other users, the auth method decides whether
    // the password property is managed.
    if(pKey == PROP_password) {
      if(isAnonymous()) {
        return EPropertyStatus.notManaged;
      }
      ValueUser vValueUser = getValueUser();
      return fUserMgr.getAuthMethod(vValueUser.getAuthMethod(), true).getPropertyStatus(pKey);
    } else {
      return super.getPropertyStatus(pKey);
    }
  }

  // ****************************************
  // ******** ODB

  @Override
  public ORID getRid() {
    return fUserInMem.fRid;
  }

  @Override
  public IRecordStruct<IValue<?>> getRecord() {
    ValueUserGroupAbstract<?> vValue = getValue();
    return vValue.getOwnerRecord();
  }

  @Override
  public IUser getUser(ORID pRid) {
    // Returns this for its own record id. Any other id is loaded and then looked up by account in
    // the manager, and the loaded value is stored in that instance so it is not loaded again.
    if (pRid.equals(fUserInMem.fRid)) {
      return this;
    }
    ValueUserGroupAbstract<?> vUserValue = (ValueUserGroupAbstract<?>) fUserMgr.fDbDriver.getThreadLocalDatabase().loadValue(pRid);
    if (vUserValue == null) {
      // A record id with no loaded value ends the lookup with ScException.
      throw new ScException("Rid not found : " + pRid);
    }
    try {
      UserOdb vUserOdb = (UserOdb) fUserMgr.getUser(vUserValue.getAccount());
      vUserOdb.fValue = vUserValue;
      return vUserOdb;
    } catch (Exception e) {
      // Exceptions from the manager's lookup are rethrown unchecked through TunneledException.
      throw TunneledException.wrap(e);
    }
  }

  public <T> T getAuthMethodDatas(Class<T> pClass) {
    // Returns the auth-method data kept on the shared entry only when it is an instance of the
    // requested class; otherwise returns null.
    if (fUserInMem.fAuthMethodDatas == null) {
      return null;
    }
    if (pClass.isInstance(fUserInMem.fAuthMethodDatas)) {
      return (T) fUserInMem.fAuthMethodDatas;
    }
    return null;
  }

  /**
   * Stored on the shared in-memory entry, not on this object, so every UserOdb built over the same
   * entry sees it.
   */
  public void setAuthMethodDatas(Object pAuthMethodDatas) {
    fUserInMem.fAuthMethodDatas = pAuthMethodDatas;
  }
}
