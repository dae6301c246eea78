package eu.velvevo.commons.util.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Attributs SAX construits à la main (sans espace de noms).
 */
public class SaxAttributes extends AttributesImpl {

  /**
   * Shared by every caller, so nothing may ever be added to it.
   */
  public static final SaxAttributes NONE = new SaxAttributes(0);

  public SaxAttributes(int pCapacity) {
  }

  public SaxAttributes add(String pName, String pValue) {
    addAttribute("", pName, pName, "CDATA", pValue);
    return this;
  }

}
