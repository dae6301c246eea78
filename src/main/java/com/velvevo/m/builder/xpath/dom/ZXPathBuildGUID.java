/*
 * Returns a GUID string in braces; the same seed argument always gives the same value, and a call
 * with no argument gives a random one.
 */
package com.velvevo.m.builder.xpath.dom;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XString;

/**
 * buildGuiId([graine]) : un GUID "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}", toujours le même pour
 * une même graine, aléatoire sans graine.
 */
public class ZXPathBuildGUID extends ZXPathFunctionBase {

  @Override
  public XObject execute(XPathContext pCtx) throws TransformerException {
    String vSeed = getArgAsString(0, pCtx, null);
    // A seed, even an empty one, gives a name-based (MD5) UUID built from its UTF-8 bytes.
    UUID vId = vSeed != null ? UUID.nameUUIDFromBytes(vSeed.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
    return new XString("{" + vId + "}");
  }

}
