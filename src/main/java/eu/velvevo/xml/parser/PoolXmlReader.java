package eu.velvevo.xml.parser;

import eu.velvevo.commons.util.lang.TunneledException;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Réserve de lecteurs SAX. Ils sont tous sensibles aux espaces de noms (les noms locaux sont
 * internés et comparés par ==).
 */
public class PoolXmlReader {

  /**
   * One pool shared by the whole process, created when the class is initialized.
   */
  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  /** Une file par combinaison des deux options. */
  @SuppressWarnings("unchecked")
  protected Queue<XMLReader>[] fPools = new Queue[] {new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>(), new ConcurrentLinkedQueue<>()};

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /**
   * @param pNsPrefixes les déclarations xmlns sont aussi passées comme attributs.
   * @param pValidating validation par la DTD.
   */
  public XMLReader popXmlReader(boolean pNsPrefixes, boolean pValidating) {
    // poll() removes the reader, so a pooled reader goes to one caller at a time. An empty queue
    // gives null and a new reader is built.
    XMLReader vReader = fPools[index(pNsPrefixes, pValidating)].poll();
    if(vReader != null)
      return vReader;
    try {
      SAXParserFactory vFactory = SAXParserFactory.newInstance();
      vFactory.setNamespaceAware(true);
      vFactory.setValidating(pValidating);
      vReader = vFactory.newSAXParser().getXMLReader();
      // Set on the reader rather than the factory. freeXmlReader reads this feature back to choose
      // the queue.
      vReader.setFeature("http://xml.org/sax/features/namespace-prefixes", pNsPrefixes);
      return vReader;
    } catch(Exception e) {
      // A reader that cannot be built is never pooled.
      throw TunneledException.wrap(e);
    }
  }

  public void freeXmlReader(XMLReader pReader) {
    try {
      // The queue follows the reader's current features, not the arguments it was popped with. A
      // caller that changed them puts the reader back under its new combination.
      int vIdx = index(pReader.getFeature("http://xml.org/sax/features/namespace-prefixes"), pReader.getFeature("http://xml.org/sax/features/validation"));
      // Drops the last handler so the pooled reader does not keep it reachable. If any step
      // throws, the reader is not offered back.
      pReader.setContentHandler(null);
      fPools[vIdx].offer(pReader);
    } catch(Exception e) {
      // Lecteur non réutilisable : abandonné.
    }
  }

  protected static int index(boolean pNsPrefixes, boolean pValidating) {
    // For example, nsPrefixes true and validating false gives 1 + 0 = 1.
    return (pNsPrefixes ? 1 : 0) + (pValidating ? 2 : 0);
  }

}
