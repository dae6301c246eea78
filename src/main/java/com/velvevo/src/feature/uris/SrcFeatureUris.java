package com.velvevo.src.feature.uris;

/**
 * Manipulation des URIs de sources ("/a/b/c.xml", "" pour la racine).
 */
public class SrcFeatureUris {

  /**
   * @return l'URI du parent ("" pour un enfant de la racine ou pour la racine).
   */
  public static String extractParentFromUri(String pUri) {
    int vIdx = pUri.lastIndexOf('/');
    // For example, "/a/b/c.xml" gives "/a/b", "/a" gives "" (index 0), and "" gives "" (index -1).
    return vIdx > 0 ? pUri.substring(0, vIdx) : "";
  }

  /**
   * @return true si pAncestorUri est un ancêtre strict de pUri.
   */
  public static boolean isAncestor(String pAncestorUri, String pUri) {
    // The '/' check rejects "/ab" for "/a". An equal URI is not an ancestor, and "" is an ancestor
    // of every "/..." URI.
    return pUri.length() > pAncestorUri.length() && pUri.startsWith(pAncestorUri) && pUri.charAt(pAncestorUri.length()) == '/';
  }

}
