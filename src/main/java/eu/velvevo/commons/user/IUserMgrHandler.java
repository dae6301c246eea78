package eu.velvevo.commons.user;

/**
 * Un service qui tient un gestionnaire de users.
 */
public interface IUserMgrHandler {

  IUserMgr getUserMgr();

}
