/*
 * Fills a FormatProvider with built-in formats, each pairing a scanner type with a start method
 * and the methods callable by code, registered under file extensions. The init methods can be
 * combined on one provider. Where their extensions overlap, as with properties or dtd, the format
 * registered last wins.
 */
package com.velvevo.l10n.helpers;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.core.Format;
import com.velvevo.l10n.scanmeth.dtdentities.DtdEntitieMethod;
import com.velvevo.l10n.scanmeth.dtdentities.DtdEntitiesScanner;
import com.velvevo.l10n.scanmeth.inline.InlineScanner;
import com.velvevo.l10n.scanmeth.inline.methods.XmlStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XpathStrDQMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XpathStrMethod;
import com.velvevo.l10n.scanmeth.inline.methods.XslAttMethod;
import com.velvevo.l10n.scanmeth.properties.PropertiesMethod;
import com.velvevo.l10n.scanmeth.properties.PropertiesScanner;
import com.velvevo.l10n.scanmeth.properties.PropertiesUtf8Scanner;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats par défaut. Chaque init ajoute ses extensions au provider donné (créé s'il est null) et remplace celles
 * déjà présentes.
 */
public class DefaultFormatProvider {

  /** Sources XML : commandes inline, décodées et encodées en chaînes XML (xmlStr). */
  public static final String[] INLINE_XML_EXTENSIONS = { "xml", "xul", "xsl", "xslt", "xhtml", "html", "htm", "svg", "rdf" };
  /** Autres sources texte : commandes inline sans méthode de départ. */
  public static final String[] INLINE_TEXT_EXTENSIONS = { "js", "css", "txt", "properties", "dtd", "manifest", "json" };

  public static FormatProvider initDefaultInlineFormatsProvider(FormatProvider pProvider) {
    if (pProvider == null) pProvider = new FormatProvider();
    // Both inline formats share one map and one set of method instances, keyed by getCode().
    Map<String, IL10nMethod> vMethods = xMethods(new XmlStrMethod(), new XpathStrMethod(), new XpathStrDQMethod(), new XslAttMethod());
    // The start method is looked up by the code xmlStr in that map; it is null if no method has
    // that code, as it is for the plain inline format.
    xPut(pProvider, new Format("inlineXml", InlineScanner.class, vMethods.get("xmlStr"), vMethods), INLINE_XML_EXTENSIONS);
    // properties and dtd are also claimed by other formats; e.g. initDefaultInlineFormatsProvider
    // then initDefaultDtdEntitiesFormatProvider leaves .dtd on dtdEntities.
    xPut(pProvider, new Format("inline", InlineScanner.class, null, vMethods), INLINE_TEXT_EXTENSIONS);
    return pProvider;
  }

  public static FormatProvider initDefaultPropertiesFormatProvider(FormatProvider pProvider) {
    if (pProvider == null) pProvider = new FormatProvider();
    PropertiesMethod vMethod = new PropertiesMethod();
    // The same method is both the start method and the only callable one.
    xPut(pProvider, new Format("properties", PropertiesScanner.class, vMethod, xMethods(vMethod)), "properties");
    return pProvider;
  }

  public static FormatProvider initDefaultPropertiesUtf8FormatProvider(FormatProvider pProvider) {
    if (pProvider == null) pProvider = new FormatProvider();
    PropertiesMethod vMethod = new PropertiesMethod("properties", true);
    // Also registered under properties: it replaces a plain properties format set before it on
    // this provider, and is replaced by one set after it.
    xPut(pProvider, new Format("propertiesUtf8", PropertiesUtf8Scanner.class, vMethod, xMethods(vMethod)), "properties");
    return pProvider;
  }

  public static FormatProvider initDefaultDtdEntitiesFormatProvider(FormatProvider pProvider) {
    if (pProvider == null) pProvider = new FormatProvider();
    DtdEntitieMethod vMethod = new DtdEntitieMethod();
    xPut(pProvider, new Format("dtdEntities", DtdEntitiesScanner.class, vMethod, xMethods(vMethod)), "dtd");
    return pProvider;
  }

  protected static Map<String, IL10nMethod> xMethods(IL10nMethod... pMethods) {
    Map<String, IL10nMethod> vMethods = new HashMap<>();
    // If two methods share a code, the later argument replaces the earlier.
    for (IL10nMethod vMethod : pMethods) vMethods.put(vMethod.getCode(), vMethod);
    return vMethods;
  }

  protected static void xPut(FormatProvider pProvider, IL10nFormat pFormat, String... pExtensions) {
    // Stored as given; FormatProvider lowercases the extension it looks up, so extensions must be
    // lowercase and without the dot to match.
    for (String vExt : pExtensions) pProvider.fFormatsByExtension.put(vExt, pFormat);
  }
}
