/*
 * Gives IUser implementations a base in which identity rests on getAccount(): equals, hashCode,
 * compareTo, getName and toString all use it. Optional details such as names, email, flags and
 * extended properties default to null or false, and subclasses override what they store.
 * getAdapted returns null, so fillUserProps passes no role or group view unless a subclass
 * overrides it. JSON and property export are delegated to UserUtils.
 */
package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;

import java.util.List;

/**
 * Implémentation de base d'un IUser.
 */
public abstract class UserAbstract implements IUser {

  /**
   * Property keys registered through UserProps.declareUserPropKey when the class is initialised.
   */
  public static final String PROP_digestPwd   = UserProps.declareUserPropKey("digestPwd");
  public static final String PROP_userCreationDt = UserProps.declareUserPropKey("userCreationDt");
  public static final String PROP_pwdHisto = UserProps.declareUserPropKey("pwdHiso");
  // Constructeur

  protected UserAbstract() {
  }
  
  // Méta-données:
  
  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }
  
  @Override
  public boolean equals(Object pObject) {
    // Any IUser with an equal account is equal, whatever its class. A non-IUser object never is.
    boolean vResult = false;
    if (pObject instanceof IUser) {
      IUser vActeur = (IUser) pObject;
      vResult = getAccount().equals(vActeur.getAccount());
    }
    return vResult;
  }

  @Override
  public int hashCode() {
    // A null account hashes to 0. Otherwise, users that are equal under equals share the account's
    // hash.
    String vAccount = getAccount();
    return vAccount == null ? 0 : vAccount.hashCode();
  }
  
  @Override
  public EUserType getUserType() {
    return EUserType.user;
  }

  /**
   * @return <code>null</code>
   */
  @Override
  public List<String> getNickNames() {
    return null;
  }
  
  @Override
  public String getNickOrAccount() {
    // Falls back to the account when no nick is set, whether the list is null or empty.
    List<String> vNicks = getNickNames();
    if (vNicks == null || vNicks.size() == 0) return this.getAccount();
    return vNicks.get(0); // 1er nick défini par l'utilisateur si plusieurs
  }

  @Override
  public final String getName() {
    // Final, so the name always stays the account.
    return getAccount();
  }

  /**
   * @return <code>null</code>
   */
  @Override
  public String getFirstName() {
    return null;
  }

  /**
   * @return <code>null</code>
   */
  @Override
  public String getLastName() {
    return null;
  }

  /**
   * @return <code>null</code>
   */
  @Override
  public String getGroupName() {
    return null;
  }

  /**
   * @return <code>null</code>
   */
  @Override
  public String getCateg() {
    return null;
  }
  
  /**
   * @return <code>null</code>
   */
  @Override
  public String getEmail() {
    return null;
  }

  // Propriétés et requêtes:
  
  /**
   * @return <code>false</code>
   */
  @Override
  public boolean isAnonymous() {
    return false;
  }
  
  /**
   * @return <code>false</code>
   */
  @Override
  public boolean isHidden() {
    return false;
  }
  /**
   * @return <code>false</code>
   */
  @Override
  public boolean isReadOnly() {
    return false;
  }
  
  
  /**
   * Retourne false
   */
  @Override
  public boolean isSuperAdmin() {
    return false;
  }
  
  @Override
  public boolean isDisabled() {
    return false;
  }
  
  @Override
  public boolean isDeleted() {
    return false;
  }

  /**
   * Par défaut retourne <code>null</code>
   */
  @Override
  public Object getExtendedProperty(String pKey) {
    return null;
  }
  
  /**
   * Retourne readOnly pour le compte, sinon <code>null</code>
   */
  @Override
  public IUser.EPropertyStatus getPropertyStatus(String pKey) {
    // Keys are compared by reference, so only the PROP_account instance itself is reported
    // readOnly. An equal but separate string gets null.
    if (pKey == PROP_account) return IUser.EPropertyStatus.readOnly;
    return null;
  }

 
  // Export:

  @Override
  public void fillUserProps(IDatasCollector pCollector) {
   // getAdapted returns null here, so both the role and group views are null unless a subclass
   // overrides it.
   UserUtils.fillUserPropsDefault(pCollector, this, getAdapted(IUserRolable.class), getAdapted(IUserGroupable.class));
  }

  @Override
  public String toString() {
    return getAccount();
  }
  
  @Override
  public int compareTo(Object pObject) {
    // Orders users by account. A non-IUser argument compares as 0.
    int vResult = 0;
    if (pObject instanceof IUser) {
      IUser vUser = (IUser) pObject;
      vResult = getAccount().compareTo(vUser.getAccount());
    }
    return vResult;
  }

  @Override
  public void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    // The base properties are written inside one JSON object, opened and closed here.
    pSerializer.startObject();
    UserUtils.writeBasePropertiesToJson(this, pSerializer, pOptions);
    pSerializer.endObject();
  }


  /**
   * One password history entry: a stored digest paired with its date.
   */
  public interface IPwdHisto {
    byte []getDigestPwd();
    long getPwdDt();
  }
}
