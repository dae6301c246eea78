package eu.velvevo.commons.user;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.IJsonisable;
import eu.velvevo.commons.util.lang.ScException;

import java.util.Map;

/**
 * Création, mise à jour et suppression des users d'un gestionnaire (IUserMgr.getAdapted).
 */
public interface IUsersUpdater {

  /**
   * @return true si le user a été créé, false si le compte existe déjà.
   */
  boolean createUser(String pAccount, Map<String, Object> pProperties);

  /**
   * Crée le user s'il n'existe pas.
   * 
   * @return true si un user existant a été mis à jour.
   */
  boolean updateUser(String pAccount, Map<String, Object> pProperties);

  boolean deleteUser(String pAccount);

  /**
   * Refus d'une mise à jour, transmis au client : {"type":"&lt;classe&gt;",...}.
   */
  public static class UserException extends ScException implements IJsonisable {

    private static final long serialVersionUID = 1L;

    /**
     * The "type" value is the runtime class's simple name, so each subclass reports its own, e.g.
     * {"type":"NickConflictException","nick":...}.
     */
    @Override
    public void writeJson(IJsonSerializer pJson) {
      pJson.startObject().key("type").valString(getClass().getSimpleName());
      xWriteJson(pJson);
      pJson.endObject();
    }

    /**
     * Called between the "type" key and endObject, so an override writes only extra keys and never
     * opens or closes the object.
     */
    protected void xWriteJson(IJsonSerializer pJson) {
    }
  }

  /**
   * Un compte ou un surnom déjà pris par un autre user.
   */
  public static class NickConflictException extends UserException {

    private static final long serialVersionUID = 1L;

    protected String fNick;

    public NickConflictException(String pNick) {
      fNick = pNick;
    }

    public String getNick() {
      return fNick;
    }

    /**
     * Adds "nick" to the object already opened by writeJson.
     */
    @Override
    protected void xWriteJson(IJsonSerializer pJson) {
      pJson.key("nick").valString(fNick);
    }
  }

  /**
   * Un groupe qui a des membres ne peut redevenir un user.
   */
  public static class UserGroupSwitchException extends UserException {

    private static final long serialVersionUID = 1L;
  }

}
