/*
 * Authenticates users against a remote service through a RemoteUserProvider. Per-user state is
 * kept in a RemoteAuthCachedDatas object stored on the UserOdb. checkPassword creates that object
 * on first use, applies the attempt limit from the base class, then hands the actual check to the
 * provider. checkAuthStamp and getProperty only read the cached object. No password data is kept
 * on the ValueUser, so updateDatas, deleteDatas and writeToJson leave it untouched.
 */
package eu.velvevo.userodb.authmethod.basic;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.core.user.remote.RemoteUserBasicAuthProvider;
import eu.velvevo.core.user.remote.RemoteUserProvider;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.AuthMethodBase;
import eu.velvevo.userodb.struct.lib.ValueUser;

import java.io.InputStream;
import java.util.Map;

public class AuthMethodBasic extends AuthMethodBase {

  public static final String AUTHTYPE_BASIC = "basic";
  
  /**
   * Adds a failed-attempt counter to the remote cached datas; calls flagged doNotCountAsAttempt
   * leave the counter unchanged in both callbacks.
   */
  public static class RemoteAuthCachedDatas extends RemoteUserProvider.RemoteCachedDatas {

    @Override
    protected void onGoodPassword(String pCheckedPassword, Long pRemoteAuthStamp, Object... pOptions) {
      super.onGoodPassword(pCheckedPassword, pRemoteAuthStamp, pOptions);
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
        fCountAttempts = 0;
      }
    }
    
    @Override
    protected void onWrongPassword(String pCheckedPassword, Object... pOptions) {
      super.onWrongPassword(pCheckedPassword, pOptions);
      if(!Options.isTrue(pOptions, "doNotCountAsAttempt")) {
        fCountAttempts++;
      }
    }
    
    protected int fCountAttempts;
  }
  
  /**
   * Set during construction by initProvider, which subclasses override to pick another provider;
   * that override runs before any subclass field initialiser.
   */
  protected RemoteUserProvider<InputStream> fProvider;
  
  public AuthMethodBasic(String pCode) {
    setCode(pCode);
    initProvider();
  }
  
  protected void initProvider() {
    fProvider = new RemoteUserBasicAuthProvider();
  }
  
  @Override
  public String getAuthType() {
    return AUTHTYPE_BASIC;
  }

  @Override
  public Object updateDatas(ValueUser pValueUser, Map<String, Object> pProperties, Object pAuthMethodDatas) {
    return pAuthMethodDatas;
  }

  @Override
  public void deleteDatas(ValueUser pValueUser) {
   
  }

  @Override
  public IUser.EInvalidAuthCause checkPassword(UserOdb pUserOdb, ValueUser pUser, String pPassword, Object... pOptions) {

    // The cached datas live on the UserOdb, so the attempt counter and remote state persist across
    // calls for the same user object.
    RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
    if(vDatas == null) {
      vDatas = new RemoteAuthCachedDatas();
      pUserOdb.setAuthMethodDatas(vDatas);
    }
    
    if (!Options.isTrue(pOptions, "doNotCountAsAttempt")) {      
      // When checkAttempts refuses the current count, the counter is reset to 0 and the provider
      // is never called.
      if (!checkAttempts(pUser, vDatas.fCountAttempts)) {
        vDatas.fCountAttempts = 0;
        return IUser.EInvalidAuthCause.accountDisabled;    
      }
    }
    
    return fProvider.checkPassword(
      pUser.getAccount(),
      pPassword, 
      vDatas, 
      pUserOdb, 
      null,
      pOptions);
  }
  
  @Override
  public IUser.EInvalidAuthCause checkAuthStamp(UserOdb pUserOdb, ValueUser pUser, long pAuthStamp) {
    RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
    // Without cached datas no password has been checked for this user yet, so no stamp can match.
    if(vDatas == null) return IUser.EInvalidAuthCause.invalidPassword;
    return fProvider.checkAuthStamp(
      pUser.getAccount(), 
      pAuthStamp, 
      vDatas, 
      pUserOdb, 
      null);
  }

  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    // Only the auth stamp is exposed here; every other key yields null.
    if(pKey == IUser.PROP_authStamp) {
      RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
      if(vDatas != null) {
        return vDatas.getAuthStamp();
      }
    }
    return null;
  }
  
  @Override
  public void writeToJson(UserOdb pUserOdb, ValueUser pValueUser, IJsonSerializer pSerializer, Object... pOptions) throws Exception {
    
  }

  public RemoteUserProvider<InputStream> getProvider() {
    return fProvider;
  }
}
