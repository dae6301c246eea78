package com.velvevo.l10n.helpers;

import com.velvevo.l10n.IL10nFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Donne le format d'une source d'après l'extension de son nom (sans casse) ; null : la source n'est pas à localiser.
 */
public class FormatProvider {

  /** Formats par extension, sans le point. */
  protected Map<String, IL10nFormat> fFormatsByExtension = new HashMap<>();

  public IL10nFormat getFormatForUriSource(String pUriSource) {
    int vDot = pUriSource.lastIndexOf('.');
    // A dot before the last '/' belongs to a directory, so "a.b/c" gives null, while "a/b.PO"
    // looks up "po".
    if (vDot < 0 || vDot < pUriSource.lastIndexOf('/')) return null;
    return fFormatsByExtension.get(pUriSource.substring(vDot + 1).toLowerCase(Locale.ROOT));
  }
}
