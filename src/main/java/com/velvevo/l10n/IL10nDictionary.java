package com.velvevo.l10n;

import java.io.IOException;

/**
 * Represents a dictionnary (or several) for an i18n filter
 */
public interface IL10nDictionary {
  
  /**
   * Return a CharSequence localized during localization Stage {visiting} and {encoding} within localizations Methods
   * <p>
   * The result encoded CharSequence can finally change (by resolution with a global dictionary or by final methods {encoding} and {serialize}). But for a {visiting} Method it is acceptable to parse the result in order to modify the natural string without getting confused with future changes. For instance split a string in several simple CharSequence and nested CharSequence.
   * <p>
   * Caution : if you want to cache a result you should be aware that two commands with the same input text can return a different result. So its advisable to cache couple (IL10Command => CharSequence) and not String => CharSequence. This also implies that dictionaries used must correctly handle the original Command (params and natural text).
   * <p>
   * See also {@link #getStaticLocalizedText(IL10nCommand)}
   * 
   * @param pCmd the original Command
   * @return a CharSequence or null.
   */
  //Currently a IOException is throw because dictionary is able to load data,
  public CharSequence getLocalizedText(IL10nCommand pCmd) throws IOException;
  
  /**
   * Same method as {@link #getLocalizedText(IL10nCommand)} but guarantees that the result CharSequence does not change.
   * <p>
   * It may cause heavy data encoded in String.
   * 
   * @param pCmd the original Command
   * @return a CharSequence or null.
   */
  //Currently a IOException is throw because dictionary is able to load data
  public CharSequence getStaticLocalizedText(IL10nCommand pCmd) throws IOException;
  
  /**
   * Return isoLangage for command (useful for XLIFF for instance)
   * 
   * @param pCmd
   * @return
   */
  public String getIsoLanguage(IL10nCommand pCmd);

}
