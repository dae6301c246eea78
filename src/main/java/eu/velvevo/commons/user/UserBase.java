package eu.velvevo.commons.user;

/**
 * User dont le compte, les noms, le mail et l'état désactivé sont tenus par ses champs.
 */
public abstract class UserBase extends UserAbstract {

  /**
   * UserAbstract.equals and compareTo call getAccount().equals, so fAccount must be set before
   * they are used. Unset fields make the getters return null and isDisabled return false.
   */
  protected String fAccount;
  protected String fFirstName;
  protected String fLastName;
  protected String fEmail;
  protected boolean fDisabled;

  @Override
  public String getAccount() {
    return fAccount;
  }

  @Override
  public String getFirstName() {
    return fFirstName;
  }

  @Override
  public String getLastName() {
    return fLastName;
  }

  @Override
  public String getEmail() {
    return fEmail;
  }

  @Override
  public boolean isDisabled() {
    return fDisabled;
  }

}
