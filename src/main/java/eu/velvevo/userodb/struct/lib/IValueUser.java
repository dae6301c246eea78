package eu.velvevo.userodb.struct.lib;

/**
 * Valeur d'un user ou d'un groupe, désigné par son compte.
 */
public interface IValueUser {

  String getAccount();

  /**
   * Replaces the account that designates this user or group.
   */
  void renameAccount(String pAccount);

}
