/*
 * SAX handler that builds an AutoTransformDictionary from the attributes of an
 * autoTransformDictionary element and ignores all other elements. After parsing, getDictionary
 * returns the dictionary from the last such element, or null if none was seen.
 */
package com.velvevo.l10n.dictionaries;

import com.velvevo.l10n.IL10nDictionary;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScDicBuilder extends DefaultHandler {
  protected AutoTransformDictionary fDictionary = null;
  
  // *********************************************************************
  // PARSING XML
  // *********************************************************************
  
  public IL10nDictionary getDictionary() {
    return fDictionary;
  }
  
  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
    // Matching on the local name needs a namespace-aware parser, since SAX leaves it empty
    // otherwise. filterOnUri is optional, and an invalid regular expression throws
    // PatternSyntaxException out of the parse.
    if (pLocalName.equals("autoTransformDictionary")) {
      fDictionary = new AutoTransformDictionary();
      String vFilterOnUri = pAttributes.getValue("filterOnUri");
      if (vFilterOnUri != null)
        fDictionary.setFilterOnUri(Pattern.compile(vFilterOnUri));
      String vValueRegexp = pAttributes.getValue("valueRegExp");
      fDictionary.setValueRegExp(Pattern.compile(vValueRegexp));
      String vValueReplacement = pAttributes.getValue("valueRegexpReplacement");
      fDictionary.setValueReplacement(vValueReplacement);
    }
  }
}
