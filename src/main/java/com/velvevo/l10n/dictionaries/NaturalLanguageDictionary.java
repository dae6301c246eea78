package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;

/**
 * Ce dictionnaire retourne toujours la chaine originale à traduire. Le forma du résultat dépend du fLocale.
 */
public class NaturalLanguageDictionary extends _DictionaryBase {
  
  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    // Answers with the natural text itself, formatted with fLocale; the static variant returns it
    // unformatted.
    return L10nUtils.formatString(pCommand, pCommand.getNaturalText(), fLocale);
  }
  
  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    return pCommand.getNaturalText();
  }
  
}
