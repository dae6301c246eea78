package eu.velvevo.xml.parser;

import eu.velvevo.commons.util.lang.TunneledException;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Fournit les lecteurs SAX du programme.
 */
public class PoolXmlReader {

  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /**
   * @return un nouveau lecteur, sensible aux espaces de noms (noms locaux internés) si
   *         pNamespaceAware.
   */
  public XMLReader popXmlReader(boolean pNamespaceAware, boolean pValidating) {
    try {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(pNamespaceAware);
      vFactory.setValidating(pValidating);
      return vFactory.newSAXParser().getXMLReader();
    } catch(Exception e) {
      throw TunneledException.wrap(e);
    }
  }

}
