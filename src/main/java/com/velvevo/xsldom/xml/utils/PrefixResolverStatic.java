/*
 * Maps XPath prefixes to namespace URIs through one HashMap. parseNsDecl and addPrefix fill it,
 * and both lookups read it while ignoring the context node. An unknown prefix gives null, and a
 * later declaration of the same prefix replaces the earlier one.
 */
package com.velvevo.xsldom.xml.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xml.utils.PrefixResolver;
import org.w3c.dom.Node;

/**
 * Résolution de préfixes XPath par une liste fixe de déclarations.
 */
public class PrefixResolverStatic implements PrefixResolver {

  /**
   * Group 1 is the prefix (word characters, dots, hyphens) and group 2 the URI up to a quote or
   * blank. For example, xmlns:a="urn:x" b=urn:y maps a to urn:x and b to urn:y.
   */
  protected static final Pattern NS_DECL = Pattern.compile("(?:xmlns:)?([\\w.\\-]+)\\s*=\\s*[\"']?([^\"'\\s]+)[\"']?");

  protected Map<String, String> fNamespaces = new HashMap<>();

  /**
   * Lit des déclarations séparées par des blancs : xmlns:p="uri" (ou p=uri).
   */
  public void parseNsDecl(String pDecl) {
    Matcher vMatcher = NS_DECL.matcher(pDecl);
    while(vMatcher.find())
      fNamespaces.put(vMatcher.group(1), vMatcher.group(2));
  }

  public void addPrefix(String pPrefix, String pNamespace) {
    fNamespaces.put(pPrefix, pNamespace);
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix) {
    return fNamespaces.get(pPrefix);
  }

  @Override
  public String getNamespaceForPrefix(String pPrefix, Node pContext) {
    return fNamespaces.get(pPrefix);
  }

  @Override
  public String getBaseIdentifier() {
    return null;
  }

  @Override
  public boolean handlesNullPrefixes() {
    return false;
  }

}
