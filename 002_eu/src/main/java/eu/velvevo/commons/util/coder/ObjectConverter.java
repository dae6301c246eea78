package eu.velvevo.commons.util.coder;

/**
 * Conversions tolérantes des valeurs lues en configuration ou en JSON (Number ou chaine).
 */
public class ObjectConverter {

  /**
   * @return la valeur entière de pValue, ou 0 si elle est nulle ou vide.
   */
  public static int getInt(Object pValue) {
    return getInt(pValue, 0);
  }

  public static int getInt(Object pValue, int pDefault) {
    if(pValue instanceof Number)
      return ((Number) pValue).intValue();
    if(pValue == null || pValue.toString().trim().isEmpty())
      return pDefault;
    return Integer.parseInt(pValue.toString().trim());
  }

  /**
   * @return la valeur entière longue de pValue, ou 0 si elle est nulle ou vide.
   */
  public static long getLong(Object pValue) {
    return getLong(pValue, 0L);
  }

  public static long getLong(Object pValue, long pDefault) {
    if(pValue instanceof Number)
      return ((Number) pValue).longValue();
    if(pValue == null || pValue.toString().trim().isEmpty())
      return pDefault;
    return Long.parseLong(pValue.toString().trim());
  }

}
