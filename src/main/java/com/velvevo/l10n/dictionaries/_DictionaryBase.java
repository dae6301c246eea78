package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Une classe de base qui s'occupe de "fDefaultIsoLanguage" et "fLocale".
 */
public abstract class _DictionaryBase implements IL10nDictionary {
  protected Locale fLocale = null;
  protected String fDefaultIsoLanguage = null;
  
  @Override
  public String getIsoLanguage(IL10nCommand pCommand) {
    return fDefaultIsoLanguage;
  }
  
  public Locale getLocale() {
    return fLocale;
  }
  
  /**
   * Le code ISO de la langue (ex: "fr" ou "en" ou "de" et eventuellement "fr-CA" ...) est extrait du Locale
   * si fDefaultIsoLanguage est null.
   */
  public void setLocale(Locale pLocale) {
    // Locale and language fill each other in only while the other is still null, so whichever is
    // set first wins; e.g. Locale("fr", "CA") gives "fr-CA".
    fLocale = pLocale;
    if (fLocale != null && fDefaultIsoLanguage == null) {
      fDefaultIsoLanguage = fLocale.getLanguage();
      if (fLocale.getCountry() != null && !fLocale.getCountry().isEmpty())
        fDefaultIsoLanguage = fDefaultIsoLanguage + "-" + fLocale.getCountry();
    }
  }
  
  public String getDefaultIsoLanguage() {
    return fDefaultIsoLanguage;
  }
  
  /**
   * Le Locale est initialisé à partir du code ISO de la langue (ex: "fr" ou "en" ou "de" et eventuellement
   * "fr-CA" ...) s'il est null. Un Locale est en effet utilisé pour la mise en forme des chaines.
   */
  public void setDefaultIsoLanguage(String pLanguage) {
    fDefaultIsoLanguage = pLanguage;
    if (pLanguage != null && fLocale == null) {
      // Splits on "-": "fr-CA" gives Locale("fr", "CA", ""); a third token becomes the variant and
      // any further ones are ignored.
      StringTokenizer vTok = new StringTokenizer(pLanguage, "-");
      String vLang = vTok.nextToken();
      fLocale = new Locale(vLang, vTok.hasMoreTokens() ? vTok.nextToken() : "", vTok.hasMoreTokens() ? vTok.nextToken() : "");
    }
  }
  
}
