package eu.velvevo.userodb;

/**
 * Le user anonyme du UserOdbMgr : il n'a pas de mot de passe, toute authentification l'accepte.
 */
public class UserOdbAnonymous extends UserOdb {

  /**
   * Created by UserOdbMgr only for the account configured as anonymous.
   */
  protected UserOdbAnonymous(UserOdbMgr pUserMgr, UserOdbMgr.UsrInMem pUserInMem) {
    super(pUserMgr, pUserInMem);
  }

  @Override
  public boolean isAnonymous() {
    return true;
  }

}
