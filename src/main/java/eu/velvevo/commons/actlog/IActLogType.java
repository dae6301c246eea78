package eu.velvevo.commons.actlog;

/**
 * Un type d'activité tracée (IUniverse.logActivity). Les types sont des constantes, comparées par
 * identité.
 */
public interface IActLogType {

  String getCode();

  static IActLogType newType(String pCode) {
    // Each call gives a new instance. Since types compare by identity, keep the returned constant.
    return () -> pCode;
  }

}
