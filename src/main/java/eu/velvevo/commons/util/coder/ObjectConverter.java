package eu.velvevo.commons.util.coder;

import java.util.Collection;
import java.util.regex.Pattern;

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
    // Numbers are narrowed by intValue. For example, 2.9 gives 2, and a long outside the int range
    // wraps.
    if(pValue instanceof Number)
      return ((Number) pValue).intValue();
    if(pValue == null || pValue.toString().trim().isEmpty())
      return pDefault;
    // A non-numeric string throws NumberFormatException; it does not fall back to pDefault.
    return Integer.parseInt(pValue.toString().trim());
  }

  /**
   * @return la valeur entière longue de pValue, ou 0 si elle est nulle ou vide.
   */
  public static long getLong(Object pValue) {
    return getLong(pValue, 0L);
  }

  public static long getLong(Object pValue, long pDefault) {
    // Numbers are narrowed by longValue, so fractions are dropped.
    if(pValue instanceof Number)
      return ((Number) pValue).longValue();
    if(pValue == null || pValue.toString().trim().isEmpty())
      return pDefault;
    return Long.parseLong(pValue.toString().trim());
  }

  /**
   * @return l'expression régulière pValue, ou null si elle est nulle ou vide.
   */
  public static Pattern getPattern(String pValue) {
    return pValue == null || pValue.isEmpty() ? null : Pattern.compile(pValue);
  }

  /**
   * @return les chaines d'une collection, d'un tableau ou d'une chaine (séparées par des blancs ou
   *         des virgules), ou null.
   */
  public static String[] getStringList(Object pValue) {
    if(pValue == null)
      return null;
    if(pValue instanceof Collection<?>)
      pValue = ((Collection<?>) pValue).toArray();
    if(pValue instanceof Object[]) {
      Object[] vValues = (Object[]) pValue;
      String[] vResult = new String[vValues.length];
      for(int i = 0; i < vValues.length; i++)
        vResult[i] = vValues[i] != null ? vValues[i].toString() : null;
      return vResult;
    }
    String vValue = pValue.toString().trim();
    // A run of blanks and commas counts as one separator. For example, "a, b,,c" gives three
    // entries.
    return vValue.isEmpty() ? new String[0] : vValue.split("[\\s,]+");
  }

}
