package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Une liste de dictionnaires, où les derniers ajoutés sont interrogés en premier. Un dictionnaire peut donc
 * surcharger ou ajouter des valeurs des dictionnaires "sous-jascents".
 */
public class AgregatedDictionary extends ArrayList<IL10nDictionary> implements IL10nDictionary {
  /*
   * @return Le resultat du premier dictionnaire qui donne un résultat non null.
   * @see com.velvevo.l10n.IL10nDictionary#getLocalizedText(com.velvevo.l10n.IL10nCommand)
   */
  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    CharSequence vResult;
    // Walks from the last added dictionary down to the first, so a later addition overrides
    // earlier ones; e.g. with [A, B], B answers first and A only when B returns null.
    for (int i = size() - 1; i >= 0; i--) {
      vResult = get(i).getLocalizedText(pCommand);
      if (vResult != null)
        return vResult;
    }
    // An empty list, or no dictionary answering, yields null so an enclosing aggregate can fall
    // through to its next entry.
    return null;
  }
  
  /*
   * @return Le resultat du premier dictionnaire qui donne un résultat non null.
   * @see com.velvevo.l10n.IL10nDictionary#getStaticLocalizedText(com.velvevo.l10n.IL10nCommand)
   */
  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    CharSequence vResult;
    // Same last-to-first order as getLocalizedText.
    for (int i = size() - 1; i >= 0; i--) {
      vResult = get(i).getStaticLocalizedText(pCommand);
      if (vResult != null)
        return vResult;
    }
    return null;
  }
  
  /*
   * @return Le resultat du premier dictionnaire qui donne un résultat non null.
   * @see com.velvevo.l10n.IL10nDictionary#getIsoLanguage(com.velvevo.l10n.IL10nCommand)
   */
  @Override
  public String getIsoLanguage(IL10nCommand pCommand) {
    String vResult;
    for (int i = size() - 1; i >= 0; i--) {
      vResult = get(i).getIsoLanguage(pCommand);
      if (vResult != null)
        return vResult;
    }
    return null;
  }
  
}
