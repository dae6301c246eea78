/*
 * Variant of the basic remote method that checks passwords through a CAS REST provider and also
 * exposes the remote token held in the cached datas. Attempt counting and the rest of the
 * behaviour are inherited.
 */
package eu.velvevo.userodb.authmethod.casrest;

import eu.velvevo.core.user.remote.RemoteUserCasRestAuthProvider;
import eu.velvevo.core.user.remote.RemoteUserProvider;
import eu.velvevo.userodb.UserOdb;
import eu.velvevo.userodb.authmethod.basic.AuthMethodBasic;
import eu.velvevo.userodb.struct.lib.ValueUser;

public class AuthMethodCasRest extends AuthMethodBasic {

  public static final String AUTHTYPE_CASREST = "CASrest";

  public AuthMethodCasRest(String pCode) {
    super(pCode);
  }

  /**
   * Runs from the AuthMethodBasic constructor, so it may only touch inherited fields.
   */
  @Override
  protected void initProvider() {
    fProvider = new RemoteUserCasRestAuthProvider();
  }

  @Override
  public String getAuthType() {
    return AUTHTYPE_CASREST;
  }

  @Override
  public Object getProperty(String pKey, UserOdb pUserOdb, ValueUser pValueUser) {
    if(pKey == RemoteUserProvider.PROP_remoteToken) {
      RemoteAuthCachedDatas vDatas = pUserOdb.getAuthMethodDatas(RemoteAuthCachedDatas.class);
      if(vDatas != null) {
        return vDatas.getRemoteToken();
      } 
    }
    return super.getProperty(pKey, pUserOdb, pValueUser);
  }
}
