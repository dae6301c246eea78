/*
 * Routes each lookup to one of several dictionaries keyed by source URI. The URI is the command's
 * uri parameter or, failing that, the localizer's source URI. The keyed dictionaries live in fMap
 * and are filled through the Map methods or createOrGetDictionary. The last URI and the dictionary
 * it resolved to are remembered, so repeated lookups from the same source skip the map. Every
 * method that changes the map, or hands out one of its views, clears that memo.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nDictionary;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Un dictionnaire dont chaque sous dictionnaire simple depend d'un uri de source (p.e. un code de contrainte si
 * pas précisé en parametre "uri"). Par défaut, on retombe sur "uri" du "scope".
 */

public class MultiUriSourceDictionary extends _DictionaryBase implements Map<String, IL10nDictionary> {
  
  protected Map<String, IL10nDictionary> fMap = new HashMap<String, IL10nDictionary>();
  
  /**
   * Memo of the last resolution. A hit is tested with ==, so only the very same String instance
   * short-cuts; an equal but distinct string goes through fMap and replaces the memo.
   */
  protected String fLastUriSourceUsed = null;
  protected IL10nDictionary fLastDitionaryUsed = null;
  
  @Override
  public CharSequence getLocalizedText(IL10nCommand pCommand) throws IOException {
    String vUriSource = (String) pCommand.getParam("uri");
    if (vUriSource == null)
      vUriSource = pCommand.getLocalizer().getUriSource();
    if (vUriSource == null)
      return null;
    // A memo holding a null dictionary never counts as a hit, so an unknown URI is looked up again
    // on each call.
    if (vUriSource == fLastUriSourceUsed && fLastDitionaryUsed != null)
      return fLastDitionaryUsed.getLocalizedText(pCommand);
    fLastUriSourceUsed = vUriSource;
    fLastDitionaryUsed = fMap.get(vUriSource);
    return fLastDitionaryUsed != null ? fLastDitionaryUsed.getLocalizedText(pCommand) : null;
  }
  
  @Override
  public CharSequence getStaticLocalizedText(IL10nCommand pCommand) throws IOException {
    String vUriSource = (String) pCommand.getParam("uri");
    if (vUriSource == null)
      vUriSource = pCommand.getLocalizer().getUriSource();
    if (vUriSource == null)
      return null;
    if (vUriSource == fLastUriSourceUsed && fLastDitionaryUsed != null)
      return fLastDitionaryUsed.getStaticLocalizedText(pCommand);
    fLastUriSourceUsed = vUriSource;
    fLastDitionaryUsed = fMap.get(vUriSource);
    return fLastDitionaryUsed != null ? fLastDitionaryUsed.getStaticLocalizedText(pCommand) : null;
  }
  
  @Override
  public String getIsoLanguage(IL10nCommand pCommand) {
    // A fixed default ISO language answers before any URI is resolved, so the per-URI
    // dictionaries' languages only show through when it is null.
    if (fDefaultIsoLanguage != null)
      return fDefaultIsoLanguage;
    if (pCommand == null)
      return null;
    String vUriSource = (String) pCommand.getParam("uri");
    if (vUriSource == null)
      vUriSource = pCommand.getLocalizer().getUriSource();
    if (vUriSource == null)
      return null;
    if (vUriSource == fLastUriSourceUsed && fLastDitionaryUsed != null)
      return fLastDitionaryUsed.getIsoLanguage(pCommand);
    fLastUriSourceUsed = vUriSource;
    fLastDitionaryUsed = fMap.get(vUriSource);
    return fLastDitionaryUsed != null ? fLastDitionaryUsed.getIsoLanguage(pCommand) : null;
  }
  
  /**
   * Returns the dictionary already stored under pUriSource, whatever its type; otherwise registers
   * a new SimpleDictionary that copies this dictionary's ISO language and locale.
   */
  public IL10nDictionary createOrGetDictionary(String pUriSource) {
    IL10nDictionary vDic = fMap.get(pUriSource);
    if (vDic != null)
      return vDic;
    SimpleDictionary vSDic = new SimpleDictionary();
    vSDic.setDefaultIsoLanguage(fDefaultIsoLanguage);
    vSDic.setLocale(fLocale);
    // The map is about to change, so the memo is dropped, as in the Map mutators.
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    fMap.put(pUriSource, vSDic);
    return vSDic;
  }
  
  // *********************************************************************
  // IMPLEMENTS Map
  // *********************************************************************
  
  @Override
  public void clear() {
    fMap.clear();
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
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
  public Set<java.util.Map.Entry<String, IL10nDictionary>> entrySet() {
    // The returned views can remove entries from fMap, so the memo is dropped before handing them
    // out.
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.entrySet();
  }
  
  @Override
  public boolean equals(Object pO) {
    // Equality and hash come from fMap alone, so this object equals any map with the same entries,
    // and the memo plays no part.
    return fMap.equals(pO);
  }
  
  @Override
  public IL10nDictionary get(Object pKey) {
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
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.keySet();
  }
  
  @Override
  public IL10nDictionary put(String pKey, IL10nDictionary pValue) {
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.put(pKey, pValue);
  }
  
  @Override
  public void putAll(Map<? extends String, ? extends IL10nDictionary> pT) {
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    fMap.putAll(pT);
  }
  
  @Override
  public IL10nDictionary remove(Object pKey) {
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.remove(pKey);
  }
  
  @Override
  public int size() {
    return fMap.size();
  }
  
  @Override
  public Collection<IL10nDictionary> values() {
    fLastUriSourceUsed = null;
    fLastDitionaryUsed = null;
    return fMap.values();
  }
  
}
