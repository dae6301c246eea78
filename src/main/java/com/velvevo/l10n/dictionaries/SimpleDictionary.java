/*
 * Holds a plain string-to-string translation table in fMap and answers lookups from it. The key is
 * the command's key parameter when present, otherwise the natural text itself. A missing entry
 * yields null, so a surrounding dictionary can try another source. The Map methods delegate to
 * fMap, so the table is filled through put or putAll.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Une map de chaine de caractères de type clef (ou à défaut l'original de la chaine) et valeur.
 */
public class SimpleDictionary extends _DictionaryBase implements Map<String, String> {
  
  protected HashMap<String, String> fMap = new HashMap<String, String>();
  
  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    // With no key parameter, the natural text acts as the key: a command whose text is Save, with
    // an entry mapping Save to Enregistrer, finds Enregistrer.
    String vKey = (String) pCommand.getParam("key");
    if (vKey == null)
      vKey = pCommand.getNaturalText();
    String vValue = fMap.get(vKey);
    // Only the dynamic lookup runs the stored value through L10nUtils.formatString with fLocale;
    // getStaticLocalizedText returns it raw.
    return vValue != null ? L10nUtils.formatString(pCommand, vValue, fLocale) : null;
  }
  
  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    String vKey = (String) pCommand.getParam("key");
    if (vKey == null)
      vKey = pCommand.getNaturalText();
    String vValue = fMap.get(vKey);
    return vValue;
  }
  
  // *********************************************************************
  // IMPLEMENTS Map
  // *********************************************************************
  
  @Override
  public void clear() {
    fMap.clear();
  }
  
  @Override
  public boolean containsKey(Object pKey) {
    return fMap.containsKey(pKey);
  }
  
  @Override
  public boolean containsValue(Object pValue) {
    return fMap.containsValue(pValue);
  }
  
  @Override
  public Set<java.util.Map.Entry<String, String>> entrySet() {
    return fMap.entrySet();
  }
  
  @Override
  public boolean equals(Object pO) {
    // Equality, hash and toString come from fMap only, so a SimpleDictionary equals any map with
    // the same entries, regardless of its locale or language.
    return fMap.equals(pO);
  }
  
  @Override
  public String get(Object pKey) {
    return fMap.get(pKey);
  }
  
  @Override
  public int hashCode() {
    return fMap.hashCode();
  }
  
  @Override
  public boolean isEmpty() {
    return fMap.isEmpty();
  }
  
  @Override
  public Set<String> keySet() {
    return fMap.keySet();
  }
  
  @Override
  public String put(String pKey, String pValue) {
    return fMap.put(pKey, pValue);
  }
  
  @Override
  public void putAll(Map<? extends String, ? extends String> pM) {
    fMap.putAll(pM);
  }
  
  @Override
  public String remove(Object pKey) {
    return fMap.remove(pKey);
  }
  
  @Override
  public int size() {
    return fMap.size();
  }
  
  @Override
  public String toString() {
    return fMap.toString();
  }
  
  @Override
  public Collection<String> values() {
    return fMap.values();
  }
  
}
