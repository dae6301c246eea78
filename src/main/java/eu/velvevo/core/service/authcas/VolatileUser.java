package eu.velvevo.core.service.authcas;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.UserAbstract;

import java.util.Map;

/**
 * User connu du seul serveur CAS, le temps de sa session : son compte CAS et les champs du user du
 * dialogue (attributs CAS copiés). Sans mot de passe.
 */
public class VolatileUser extends UserAbstract {

  protected String fAccount;

  protected Map<String, Object> fProps;

  public void initUser(Map<String, Object> pProps, SvcAuthCasDialog pDialog) {
    fAccount = pDialog.getLoggedAccount();
    fProps = pProps;
  }

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public String getFirstName() {
    // fProps is held as given. initUser must run first, and a non-String value makes this cast
    // fail.
    return (String) fProps.get(IUser.PROP_firstName);
  }

  @Override
  public String getLastName() {
    return (String) fProps.get(IUser.PROP_lastName);
  }

  @Override
  public String getEmail() {
    return (String) fProps.get(IUser.PROP_email);
  }

  @Override
  public Object getExtendedProperty(String pKey) {
    return fProps.get(pKey);
  }

  @Override
  public EInvalidAuthCause checkPassword(String pPassword, Object... pOptions) {
    // No password ever matches, so this user can only sign in through CAS.
    return EInvalidAuthCause.invalidPassword;
  }

  @Override
  public EInvalidAuthCause checkAuthStamp(long pAuthStamp) {
    // Null means no invalid cause, so any auth stamp is accepted.
    return null;
  }

}
