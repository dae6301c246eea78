/*
 * Holds one localization command: a lazily created key/value map and an optional natural text.
 * getParam looks in the command's own map first, then falls back to the current parameters of the
 * localizer's scanner. toString renders the command as "?k=v&k=v" followed by ";text".
 */
package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Un espace protégé où sont indiqué les commandes. Par commande, on obtient un objet clé/valeur. Optionnellement, un texte naturel peut également être présent.
 * 
 */
public class Command implements IL10nCommand {

  /**
   * Liste de clé/valeur, créée au premier paramètre ajouté.
   */
  protected Map<String, Object> fCommandParams = null;
  protected ILocalizer fLocalizer = null;
  protected String fNaturalText = null;

  public Command(ILocalizer pLocalizer) {
    fLocalizer = pLocalizer;
  }
  
  @Override
  public String getNaturalText() {
    return fNaturalText;
  }
  
  @Override
  public Map<String, Object> getCommandParams() {
    return fCommandParams;
  }
  
  @Override
  public Object getParam(String pKey) {
    // The fallback also runs when the key is present locally but mapped to null. It calls
    // fLocalizer.getScanner(), so the localizer given to the constructor must not be null whenever
    // a key misses the local map.
    Object vResult = null;
    if (fCommandParams != null)
      vResult = fCommandParams.get(pKey);
    if (vResult == null && fLocalizer.getScanner().getCurrentParams() != null)
      vResult = fLocalizer.getScanner().getCurrentParams().get(pKey);
    return vResult;
  }
  
  @Override
  public ILocalizer getLocalizer() {
    return fLocalizer;
  }
  
  @Override
  public void setNaturalText(String pNaturalText) {
    fNaturalText = pNaturalText;
  }
  
  @Override
  public void putParam(String pKey, Object pValue) {
    // The map is created on the first put, so getCommandParams returns null until then.
    if (fCommandParams == null)
      fCommandParams = new HashMap<>();
    fCommandParams.put(pKey, pValue);
  }
  
  @Override
  public String toString() {
    StringBuilder vBuilder = new StringBuilder();
    if (fCommandParams != null) {
      vBuilder.append('?');
      boolean vFirst = true;
      // vFirst turns false only after each loop body, so '&' goes before every entry but the
      // first. Entry order follows the HashMap, and keys and values are not escaped: {a=1,b=2}
      // with text "hi" gives "?a=1&b=2;hi" or "?b=2&a=1;hi".
      for (Iterator<Map.Entry<String, Object>> vIt = fCommandParams.entrySet().iterator(); vIt.hasNext(); vFirst = false) {
        Map.Entry<String, Object> vEntry = vIt.next();
        if (!vFirst)
          vBuilder.append('&');
        vBuilder.append(vEntry.getKey());
        vBuilder.append('=');
        vBuilder.append(vEntry.getValue());

      }
    }
    if (fNaturalText != null) {
      vBuilder.append(';');
      vBuilder.append(fNaturalText);
    }
    return vBuilder.toString();
  }
  
  
}
