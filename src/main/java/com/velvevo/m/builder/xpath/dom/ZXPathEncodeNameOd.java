package com.velvevo.m.builder.xpath.dom;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * encodeNameOd(nom) : le nom codé pour OpenDocument (nom de style) : chaque caractère interdit
 * dans un NCName à sa place devient _hexa_ ("Titre 1" : "Titre_20_1").
 */
public class ZXPathEncodeNameOd extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    return new XString(encodeNameOd(getArgAsString(0, pCtx, "")));
  }

  public static String encodeNameOd(String pName) {
    StringBuilder vResult = new StringBuilder(pName.length());
    for(int i = 0; i < pName.length(); i++) {
      char vChar = pName.charAt(i);
      // Digits, '.' and '-' are valid only after the first character, so "1a" gives "_31_a". Any
      // Unicode letter is valid.
      boolean vValid = Character.isLetter(vChar) || vChar == '_' || i > 0 && (Character.isDigit(vChar) || vChar == '.' || vChar == '-');
      if(vValid)
        vResult.append(vChar);
      else
        vResult.append('_').append(Integer.toHexString(vChar)).append('_');
    }
    return vResult.toString();
  }

}
