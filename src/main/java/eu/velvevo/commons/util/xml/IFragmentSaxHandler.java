package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.util.lang.IAdaptable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * Un ContentHandler qui prend la main sur un XMLReader pour un fragment du document, et la rend au
 * handler précédent à la fin du fragment.
 */
public interface IFragmentSaxHandler extends ContentHandler {

  XMLReader getXMLReader();

  /**
   * Le handler lit tout le document.
   */
  void initSaxHandlerForRoot(XMLReader pReader);

  /**
   * Le handler lit l'élément donné (déjà lu par le handler courant du reader) et ses descendants.
   */
  void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  /**
   * Le handler lit les descendants de l'élément en cours.
   */
  void initSaxHandlerForChildren(XMLReader pReader);

  /**
   * BeanLoader hands its own context to each nested loader before calling initSaxHandlerForElement
   * on it.
   */
  IAdaptable getContext();

  /**
   * Returns the handler, so the call can be chained.
   */
  IFragmentSaxHandler setContext(IAdaptable pContext);

}
