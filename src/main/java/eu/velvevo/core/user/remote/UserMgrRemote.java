package eu.velvevo.core.user.remote;

import eu.velvevo.commons.user.IUser;
import eu.velvevo.commons.user.IUserMgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gestionnaire de users tenus par un serveur distant : chacun (UserRemote) est authentifié, et reçoit
 * ses propriétés, par fProvider. Un user est gardé d'un appel à l'autre avec son cache
 * d'authentification.
 */
public class UserMgrRemote implements IUserMgr {

  protected RemoteUserProvider<?> fProvider;

  protected Map<String, UserRemote> fUsers = new ConcurrentHashMap<>();

  public UserMgrRemote(RemoteUserProvider<?> pProvider) {
    fProvider = pProvider;
  }

  public RemoteUserProvider<?> getProvider() {
    return fProvider;
  }

  @Override
  public IUser getUser(String pAccount) {
    // computeIfAbsent creates at most one UserRemote per account, even when calls run at once, so
    // its authentication cache is shared. A null account gives null.
    return pAccount != null ? fUsers.computeIfAbsent(pAccount, k -> new UserRemote().initUserRemote(this, k)) : null;
  }

  @Override
  public IUser getAnonymousUser() {
    // There is no anonymous user.
    return null;
  }

  @Override
  public <T> T getAdapted(Class<T> pInterface) {
    return null;
  }

}
