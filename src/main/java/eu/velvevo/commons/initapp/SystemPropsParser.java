package eu.velvevo.commons.initapp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remplace les références {clé} d'une chaine par la valeur de la propriété. Une clé inconnue est
 * laissée telle quelle.
 */
public class SystemPropsParser {

  /**
   * A key starts with a letter or underscore, so "{0}" stays as is.
   */
  protected static final Pattern PROP_REF = Pattern.compile("\\{([A-Za-z_][\\w.\\-]*)\\}");

  public static String replaceProps(String pValue) {
    return replaceProps(pValue, null);
  }

  /**
   * @param pProps propriétés prioritaires sur SystemProps (peut être null).
   */
  public static String replaceProps(String pValue, Map<String, Object> pProps) {
    if(pValue == null || pValue.indexOf('{') < 0)
      return pValue;
    Matcher vMatcher = PROP_REF.matcher(pValue);
    StringBuilder vBuf = new StringBuilder();
    while(vMatcher.find()) {
      String vKey = vMatcher.group(1);
      Object vValue = pProps != null ? pProps.get(vKey) : null;
      if(vValue == null)
        vValue = SystemProps.getProperty(vKey);
      // quoteReplacement keeps '$' and '\' in values literal. Values are not expanded again: "{a}"
      // with a="{b}" gives "{b}".
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(vValue != null ? vValue.toString() : vMatcher.group()));
    }
    vMatcher.appendTail(vBuf);
    return vBuf.toString();
  }

}
