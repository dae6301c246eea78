package eu.velvevo.userodb.authmethod;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;
import eu.velvevo.userodb.struct.lib.ValueUser;

/**
 * Base des méthodes d'authentification : leur code, et la politique de tentatives (au bout de
 * fMaxAttempts échecs, le user est désactivé pendant fDisablingDelay ms).
 */
public abstract class AuthMethodBase implements IAuthMethod {

  protected String fCode = DEFAULT_CODE;

  protected IUserMgr fUserMgr;

  /** 0 : pas de limite. */
  protected int fMaxAttempts;

  protected long fDisablingDelay;

  public void setCode(String pCode) {
    // A null code restores DEFAULT_CODE.
    fCode = pCode != null ? pCode : DEFAULT_CODE;
  }

  @Override
  public String getAuthCode() {
    return fCode;
  }

  @Override
  public void init(IUserMgr pUserMgr) {
    fUserMgr = pUserMgr;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

  /**
   * Le mot de passe est géré ailleurs que dans ce UserMgr : il n'y est pas modifiable.
   */
  @Override
  public IUser.EPropertyStatus getPropertyStatus(String pKey) {
    return pKey == IUser.PROP_password ? IUser.EPropertyStatus.readOnly : null;
  }

  public void setMaxAttempts(int pMaxAttempts) {
    fMaxAttempts = pMaxAttempts;
  }

  public void setDisablingDelay(long pDisablingDelay) {
    fDisablingDelay = pDisablingDelay;
  }

  /**
   * @return false si pCountAttempts échecs atteignent le maximum : le user est alors désactivé
   *         (et sauvé) jusqu'à maintenant + fDisablingDelay.
   */
  protected boolean checkAttempts(ValueUser pUser, int pCountAttempts) {
    // A zero or negative maximum means no limit. With fMaxAttempts = 3, counts 0 to 2 pass and a
    // count of 3 disables the user.
    if(fMaxAttempts <= 0 || pCountAttempts < fMaxAttempts)
      return true;
    // With a zero delay, the end date is the current time.
    pUser.setDisabledEndDt(System.currentTimeMillis() + fDisablingDelay);
    // Saved here, so the disabling is kept even if the caller saves nothing.
    pUser.getDb().save(pUser.getMainRecord());
    return false;
  }

}
