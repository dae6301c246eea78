/*
 * Builds a MultiUriSourceDictionary from XLIFF parsed with SAX. Each file element selects a
 * per-URI dictionary by its original attribute and sets its default language from target-language.
 * Each trans-unit's decoded resname becomes the current key, and the text of its target is stored
 * under that key. Targets inside alt-trans are skipped through a flag shared by the start and end
 * callbacks.
 */
package com.velvevo.l10n.xliff;

import com.velvevo.l10n.dictionaries.MultiUriSourceDictionary;
import com.velvevo.l10n.dictionaries.SimpleDictionary;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Xliff2MultiUriSourceDicBuilder extends DefaultHandler implements Xliff {

  protected MultiUriSourceDictionary fDictionary = new MultiUriSourceDictionary();

  protected SimpleDictionary fFileDictionary = null;
  /**
   * Starts true, so text before the first target is gathered but dropped when that target starts;
   * after each target ends it stays false until the next one.
   */
  protected boolean fReadChars = true;
  /**
   * Holds a String for the first chunk and becomes a StringBuilder only on a second chunk, since
   * SAX may split one text node across several characters calls.
   */
  protected CharSequence fChars = null;
  protected String fCurrentKey = null;
  protected boolean fInAltTrans = false;

  public Xliff2MultiUriSourceDicBuilder() {
    super();
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pName, Attributes pAttributes) throws SAXException {
    if (pLocalName.equals(TAG_FILE)) {
      // Xliff.TAG_FILE
      String vUriSource = pAttributes.getValue(Xliff.ATT_ORIGINAL); // Xliff.ATT_ORIGINAL
      String vTargetLanguage = pAttributes.getValue(ATT_TARGETLANGUAGE); // Xliff.ATT_TARGETLANGUAGE
      // The cast requires the returned dictionary to be a SimpleDictionary.
      fFileDictionary = (SimpleDictionary) fDictionary.createOrGetDictionary(vUriSource);
      if (vTargetLanguage != null) {
        fFileDictionary.setDefaultIsoLanguage(vTargetLanguage);
      }
    } else if (fFileDictionary != null) {
      // Elements seen before the first file element are ignored because no file dictionary is set
      // yet.
      if (pLocalName.equals(TAG_TRANSUNIT)) {
        // Xliff.TAG_TRANSUNIT
        fCurrentKey = RESNAME_CODER.decode(pAttributes.getValue(ATT_RESNAME)); // Xliff.ATT_RESNAME
      } else if ((fCurrentKey != null) && fInAltTrans == false && pLocalName.equals(TAG_TARGET)) {
        // Xliff.TAG_TARGET
        fReadChars = true;
        // Reset so text gathered earlier does not leak into this target.
        fChars = null;
      } else if (pLocalName.equals(TAG_ALTTRANS)) {
        // Xliff.TAG_ALTTRANS
        fInAltTrans = true;
      }
    }
  }

  @Override
  public void characters(char pCh[], int pStart, int pLength) throws SAXException {
    // Tout ajouter dans une string
    if (fReadChars) {
      if (fChars == null) {
        fChars = new String(pCh, pStart, pLength);
        return;
      }
      // E.g. chunks "Hel" then "lo": the first is kept as a String, the second converts it to a
      // builder and yields "Hello".
      if (fChars.getClass() == String.class) {
        fChars = new StringBuilder(fChars.length() + 100).append(fChars);
      }
      ((StringBuilder) fChars).append(pCh, pStart, pLength);
    }
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pName) throws SAXException {
    if (!fInAltTrans && pLocalName.equals(TAG_TARGET)) {
      // Un target d'un transUnit normal
      if (fFileDictionary != null && fCurrentKey != null) {
        // An empty target leaves fChars null, so it stores nothing rather than an empty string.
        if (fChars != null) {
          fFileDictionary.put(fCurrentKey, fChars.toString());
        }
      }
      fReadChars = false;
      fChars = null;
    } else if (pLocalName.equals(TAG_ALTTRANS)) {
      // Xliff.TAG_ALTTRANS
      fInAltTrans = false;
    }
  }

  public MultiUriSourceDictionary getDictionary() {
    return fDictionary;
  }

  /**
   * Replaces the dictionary that later file elements fill, so it must be called before parsing.
   */
  public void setDictionary(MultiUriSourceDictionary pDictionary) {
    fDictionary = pDictionary;
  }

}
