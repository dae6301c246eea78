/*
 * Translates by rewriting the text to translate with a single regular expression, not by looking
 * it up in a table. Both lookups first call isEnabled, which checks the optional URI filter. When
 * the check fails they return null. Otherwise the dynamic lookup returns the rewritten text and
 * the static lookup returns the text unchanged.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Cette classe ne gère pas une map de dico mais n'agit que sur applications de regex à la chaine à traduire.
 * Elle n'agit pas si le paramètre "uri" ne vérifie pas le <code>fFilterOnUri</code>.
 */
public class AutoTransformDictionary extends _DictionaryBase {
  /**
   * Optional: when null, every command is enabled. It must match the whole URI, because isEnabled
   * uses matches() rather than find().
   */
  protected Pattern fFilterOnUri;
  protected Pattern fValueRegExp;
  protected String fValueReplacement;
  
  public Pattern getFilterOnUri() {
    return fFilterOnUri;
  }
  
  public void setFilterOnUri(Pattern pFilterOnUri) {
    this.fFilterOnUri = pFilterOnUri;
  }
  
  public Pattern getValueRegExp() {
    return fValueRegExp;
  }
  
  public void setValueRegExp(Pattern pValueRegExp) {
    this.fValueRegExp = pValueRegExp;
  }
  
  public String getValueReplacement() {
    return fValueReplacement;
  }
  
  public void setValueReplacement(String pValueReplacement) {
    this.fValueReplacement = pValueReplacement;
  }
  
  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    if (isEnabled(pCommand)) {
      String vValue = pCommand.getNaturalText();
      // replaceAll rewrites every match, and the replacement may refer to groups: with regex (\w+)
      // and replacement [$1], the text ok becomes [ok].
      return fValueRegExp.matcher(vValue).replaceAll(fValueReplacement);
    }
    return null;
  }
  
  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    if (isEnabled(pCommand))
      return pCommand.getNaturalText();
    return null;
  }
  
  protected boolean isEnabled(IL10nCommand pCommand) throws IOException {
    if (fFilterOnUri != null) {
      // An explicit uri parameter takes precedence over the localizer's source URI; with neither,
      // a filter that is set cannot be checked, so the command is refused.
      String vUri = (String) pCommand.getParam("uri");
      if (vUri == null)
        vUri = pCommand.getLocalizer().getUriSource();
      if (vUri == null)
        return false;
      if (!fFilterOnUri.matcher(vUri).matches())
        return false;
    }
    return true;
  }
  
}
