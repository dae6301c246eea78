/*
 * Represents an account whose data comes from a remote provider reached through the owning
 * UserMgrRemote. The instance is bound with initUserRemote, and updateUser replaces all of its
 * properties at once. Password and auth-stamp checks go to the provider together with the
 * fCachedDatas holder, which keeps the last auth stamp. Roles are exposed as granted, refused and
 * inherited lists, and groups only once a flattened group list has been supplied. Local changes
 * are refused: create and delete throw, and adapting to IUsersUpdater yields null.
 */
package eu.velvevo.core.user.remote;

import eu.velvevo.commons.security.IRolesCurrentUser;
import eu.velvevo.commons.security.RolesSet;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserGroupable;
import eu.velvevo.commons.user.IUserRolable;
import eu.velvevo.commons.user.IUsersUpdater;
import eu.velvevo.commons.user.UserBase;
import eu.velvevo.commons.user.UserUtils;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserRemote extends UserBase implements IUserRolable, IUsersUpdater, IUserGroupable {

  protected boolean fIsSuperAdmin = false;
  /**
   * Granted and refused roles start empty, and updateUser replaces them with unmodifiable lists,
   * never null, so the getters never return null.
   */
  protected List<String> fGrantedRoles = Collections.EMPTY_LIST;
  protected List<String> fRefusedRoles = Collections.EMPTY_LIST;
  /**
   * Null until updateUser sets it; getInheritedRoles then builds an empty set.
   */
  protected List<String> fInheritedRoles;
  /** Liste des groupes d'appartenance. */
  protected List<String> fGroups;
  /**
   * Holds the full received group list, while fGroups holds the same entries minus the last one;
   * both are null when no list was supplied.
   */
  protected String[] fFlattenedGroups;
  protected long fPwdDt;

  /** Retour de la dernière opération checkPassword */
  protected RemoteUserProvider.RemoteCachedDatas fCachedDatas = new RemoteUserProvider.RemoteCachedDatas();

  protected UserMgrRemote fUserMgr;

  /**
   * Must be called before checkPassword, checkAuthStamp or invalidateCache, which reach the
   * provider through fUserMgr; returns this so it can be chained after construction.
   */
  public UserRemote initUserRemote(UserMgrRemote pUserMgr, String pAccount) {
    fUserMgr = pUserMgr;
    fAccount = pAccount;
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    // The rolable and current-user-roles views are this object. The group view is offered only
    // after groups were loaded, and the updater view is withheld even though the class implements
    // it, so adaptation gives callers no way to modify this user.
    if (pInterface == IUserRolable.class)
      return (T) this;
    else if (pInterface == IRolesCurrentUser.class)
      return (T) this;
    else if (pInterface == IUserGroupable.class)
      return fFlattenedGroups != null ? (T) this : null;
    else if (pInterface == IUsersUpdater.class)
      return null;
    return super.getAdapted(pInterface);
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    // The auth stamp is reported only once a check has filled it in; a zero stamp means none and
    // yields null.
    if (pKey == IUser.PROP_pwdDt)
      return fPwdDt;
    else if (pKey == IUser.PROP_authStamp)
      return fCachedDatas.fAuthStamp != 0 ? fCachedDatas.fAuthStamp : null;
    return super.getExtendedProperty(pKey);
  }

  @Override
  public boolean isSuperAdmin() {
    return fIsSuperAdmin;
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // Anonymous users pass with no cause, and an empty password is rejected without contacting the
    // provider; otherwise the provider receives the shared cache holder and this user.
    if (isAnonymous())
      return null;
    if (pPassword == null || pPassword.length() == 0)
      return EInvalidAuthCause.invalidPassword;
    return fUserMgr.fProvider.checkPassword(fAccount, pPassword, fCachedDatas, this, this);
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    if (isAnonymous())
      return null;
    return fUserMgr.fProvider.checkAuthStamp(fAccount, pAuthStamp, fCachedDatas, this, this);
  }

  @Override
  public Collection<String> getGrantedRoles() {
    return fGrantedRoles;
  }

  @Override
  public Collection<String> getRefusedRoles() {
    return fRefusedRoles;
  }

  @Override
  public void overrideRoles(RolesSet pRoles) {
    // Granted roles are added before refused ones are removed, so a role present in both lists
    // ends up absent.
    pRoles.addAll(fGrantedRoles);
    pRoles.removeAll(fRefusedRoles);
  }

  @Override
  public RolesSet getInheritedRoles() {
    // A new set is built on each call, empty when no inherited roles were received.
    return fInheritedRoles != null ? new RolesSet(fInheritedRoles) : new RolesSet();
  }

  @Override
  public EPropertyStatus getPropertyStatus(String pKey) {
    // The password cannot be edited through this user, whatever the base class reports.
    if (pKey == IUser.PROP_password)
      return EPropertyStatus.readOnly;
    return super.getPropertyStatus(pKey);
  }

  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    pSerializer.startObject();
    // Empty role lists are omitted, and pwdDt is written unless the options explicitly set it to
    // false.
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    Collection<String> vGrantedRoles = getGrantedRoles();
    if (vGrantedRoles.size() > 0)
      pSerializer.key(PROP_grantedRoles).valArray(vGrantedRoles);
    Collection<String> vRefusedRoles = getRefusedRoles();
    if (vRefusedRoles.size() > 0)
      pSerializer.key(PROP_refusedRoles).valArray(vRefusedRoles);
    Set<String> vInheritedRoles = getInheritedRoles();
    if (vInheritedRoles != null && vInheritedRoles.size() > 0)
      pSerializer.key(PROP_inheritedRoles).valArray(vInheritedRoles);
    if (!Options.isFalse(pOptions, IUser.PROP_pwdDt))
      pSerializer.key(IUser.PROP_pwdDt).valNumber(fPwdDt);
    pSerializer.endObject();
  }

  /*********************************************************************************
   * {@link IUsersUpdater}
   *********************************************************************************/

  @Override
  public boolean deleteUser(String pAccount) {
    throw new ScException("Should never be called.");
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean updateUser(String pAccount, Map<String, Object> pProperties) {
    // Only the bound account may be updated. Every field below is overwritten, so a key missing
    // from the map clears it: a null name, a false flag or an empty role list.
    if (!pAccount.equals(fAccount))
      throw new ScException("Cannot update an other user than " + fAccount);
    fLastName = (String) pProperties.get(PROP_lastName);
    fFirstName = (String) pProperties.get(PROP_firstName);
    fEmail = (String) pProperties.get(PROP_email);
    fDisabled = Options.isTrue(pProperties.get(PROP_isDisabled));
    fIsSuperAdmin = Options.isTrue(pProperties.get(PROP_isSuperAdmin));
    // Wrapped unmodifiable so the caller's list cannot be altered through getGrantedRoles; a
    // missing key gives an empty list.
    fGrantedRoles = (List<String>) pProperties.get(PROP_grantedRoles);
    fGrantedRoles = fGrantedRoles != null ?
      Collections.unmodifiableList(fGrantedRoles) :
      Collections.emptyList();
    fRefusedRoles = (List<String>) pProperties.get(PROP_refusedRoles);
    fRefusedRoles = fRefusedRoles != null ?
      Collections.unmodifiableList(fRefusedRoles) :
      Collections.emptyList();
    fInheritedRoles = (List<String>) pProperties.get(PROP_inheritedRoles);
    fPwdDt = ObjectConverter.getLong(pProperties.get(PROP_pwdDt));
    List<String> vFlattenedGroups = (List<String>) pProperties.get(PROP_flattenedGroups);
    if (vFlattenedGroups != null) {
      fFlattenedGroups = vFlattenedGroups.toArray(new String[vFlattenedGroups.size()]);
      // fGroups is a view of the received list without its last element: for [a, b, c],
      // fFlattenedGroups is {a, b, c} and fGroups is [a, b].
      fGroups = vFlattenedGroups.subList(0, vFlattenedGroups.size() - 1);
    } else {
      fGroups = null;
      fFlattenedGroups = null;
    }
    return true;
  }
  

  @Override
  public boolean createUser(String pAccount, Map<String, Object> pProperties) {
    throw new ScException("Should never be called.");
  }
  

  @Override
  public List<String> getGroups() {
    return fGroups;
  }

  @Override
  public String[] getFlattenedGroups() {
    return fFlattenedGroups;
  }

  @Override
  public boolean isInGroup(String pGroup, boolean pRecursive) {
    // Searches fGroups only, so with flattened groups [a, b, c] the group c is not found.
    return fGroups.contains(pGroup);
  }
  
  public void invalidateCache() {
    // Asks the provider to drop what it cached in this user's fCachedDatas.
    fUserMgr.getProvider().invalidateCache(fCachedDatas);
  }
  
}
