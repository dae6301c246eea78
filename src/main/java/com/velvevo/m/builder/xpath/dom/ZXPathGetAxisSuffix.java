package com.velvevo.m.builder.xpath.dom;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * getAxisSuffix(axe) : le suffixe des codes propres à un axe de dérivation ("en" : "_en"), vide
 * sans axe ; les caractères autres que lettres, chiffres, '-' et '.' deviennent '_'.
 */
public class ZXPathGetAxisSuffix extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    String vAxis = getArgAsString(0, pCtx, "").trim();
    // Trimming before the test makes a blank axis give "". Example: "fr CA" gives "_fr_CA".
    return new XString(vAxis.isEmpty() ? "" : "_" + vAxis.replaceAll("[^\\p{L}\\p{N}.-]", "_"));
  }

}
