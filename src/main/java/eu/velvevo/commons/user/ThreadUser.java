/*
 * Holds the current IUser per thread. Threads created later start with their parent's user, and
 * getUserAccount returns null when no user is set.
 */
package eu.velvevo.commons.user;

public class ThreadUser {

  protected static InheritableThreadLocal<IUser> fUser = new InheritableThreadLocal<>();

  public static void setUser(IUser pUser) {
    fUser.set(pUser);
  }

  public static IUser getUser() {
    return fUser.get();
  }

  public static String getUserAccount() {
    IUser vUser = getUser();
    return vUser != null ? vUser.getAccount() : null;
  }

}
