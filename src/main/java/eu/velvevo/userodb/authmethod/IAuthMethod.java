package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.util.Map;

/**
 * Authentication strategy picked by code and typed by getAuthType; per-session state lives on
 * UserOdb, persisted credentials on ValueUser.
 */
public interface IAuthMethod extends IAdaptable {
  
  public static final String DEFAULT_CODE = ""; //$NON-NLS-1$
  
  String getAuthCode();
  
  String getAuthType();
  
  void init(IUserMgr pUserMgr);

  /**
   * Teste le mot de passe en clair pour un utilisateur
   * 
   * @param pUserOdb
   * @param pUser
   * @param pPassword
   */
  IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pUser, String pPassword, Object... pOptions);
  
  
  /**
   * Etant donnée la valeur transmise dans l'AuthStamp d'un utilisateur on détermine si celle-ci est à jour, ou caduque ou erronée.
   */
  IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pUser, long pAuthStamp);
  
  
  /**
   * Applies changed properties to the stored user and returns the auth-method datas to keep, which
   * may be the incoming object or null.
   */
  Object updateDatas(ValueUser pValueUser, Map<String, Object> pProperties, Object authMethodDatas);

  
  void deleteDatas(ValueUser pValueUser);
  
  
  /**
   * Options decide which credential fields are serialized.
   */
  void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception;

  Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser);
  
  IUser.EPropertyStatus getPropertyStatus(String pKey);
  
}
