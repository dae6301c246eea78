package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.collector.IDatasCollector;
import eu.velvevo.commons.util.lang.IAdaptable;

import java.security.Principal;
import java.util.List;

/**
 * Un utilisateur ou un groupe, identifié par son compte (account).
 * <p>
 * Les clés PROP_xxx sont internées : elles peuvent être comparées par identité.
 */
@SuppressWarnings("rawtypes")
public interface IUser extends Principal, Comparable, IAdaptable {

  /**
   * Use these constants, not equal literals, when keys are compared by identity.
   */
  String PROP_account = UserProps.declareUserPropKey("account");
  String PROP_userType = UserProps.declareUserPropKey("userType");
  String PROP_nickNames = UserProps.declareUserPropKey("nickNames");
  String PROP_nickOrAccount = UserProps.declareUserPropKey("nickOrAccount");
  String PROP_lastName = UserProps.declareUserPropKey("lastName");
  String PROP_firstName = UserProps.declareUserPropKey("firstName");
  String PROP_groupName = UserProps.declareUserPropKey("groupName");
  String PROP_categ = UserProps.declareUserPropKey("categ");
  String PROP_email = UserProps.declareUserPropKey("email");
  String PROP_password = UserProps.declareUserPropKey("password");
  String PROP_isAnonymous = UserProps.declareUserPropKey("isAnonymous");
  String PROP_isSuperAdmin = UserProps.declareUserPropKey("isSuperAdmin");
  String PROP_isDeleted = UserProps.declareUserPropKey("isDeleted");
  String PROP_isHidden = UserProps.declareUserPropKey("isHidden");
  String PROP_isReadOnly = UserProps.declareUserPropKey("isReadOnly");
  String PROP_isDisabled = UserProps.declareUserPropKey("isDisabled");
  String PROP_disabledEndDt = UserProps.declareUserPropKey("disabledEndDt");
  String PROP_pwdDt = UserProps.declareUserPropKey("pwdDt");
  String PROP_pwdEndDt = UserProps.declareUserPropKey("pwdEndDt");
  String PROP_authStamp = UserProps.declareUserPropKey("authStamp");

  /** Les permissions qui s'appliquent aux users. */
  String PERM_APPLY_ON = "user";

  /**
   * A group is an IUser too, with the same account-based identity.
   */
  public enum EUserType {
    user, group
  }

  /**
   * Cause du refus d'une authentification (null si elle est acceptée).
   */
  public enum EInvalidAuthCause {
    accountDisabled, invalidPassword, obsoletPassword, otherFailure
  }

  public enum EPropertyStatus {
    readOnly, updatable, notManaged
  }

  String getAccount();

  List<String> getNickNames();

  String getNickOrAccount();

  EUserType getUserType();

  String getLastName();

  String getFirstName();

  String getGroupName();

  String getCateg();

  String getEmail();

  boolean isAnonymous();

  boolean isSuperAdmin();

  boolean isHidden();

  boolean isReadOnly();

  boolean isDisabled();

  boolean isDeleted();

  /**
   * @return null si le mot de passe est accepté, sinon la cause du refus.
   */
  EInvalidAuthCause checkPassword(String pPassword, Object... pOptions);

  /**
   * @return null si l'authentification datée de pAuthStamp est toujours valide, sinon la cause.
   */
  EInvalidAuthCause checkAuthStamp(long pAuthStamp);

  Object getExtendedProperty(String pKey);

  /**
   * @return le statut de la propriété, ou null si ce user ne le précise pas.
   */
  EPropertyStatus getPropertyStatus(String pKey);

  /**
   * Remplit les propriétés demandées par le collecteur.
   */
  void fillUserProps(IDatasCollector pCollector);

  /**
   * Declared to throw Exception, so callers must handle checked failures of any kind.
   */
  void writeToJson(IJsonSerializer pSerializer, Object... pOptions) throws Exception;

}
