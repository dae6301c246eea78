package eu.velvevo.wsp.objecttype;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the workspace engine: base of the SAX handlers of a type definition.
 */
public abstract class ObjectTypeSaxHandlerBase extends DefaultHandler {

  protected final XMLReader fXmlReader;

  /** True when the definition read is the one of the type itself, not of a parent type. */
  protected final boolean fIsFinalType;

  public ObjectTypeSaxHandlerBase(XMLReader pXmlReader, boolean pIsFinalType) {
    fXmlReader = pXmlReader;
    fIsFinalType = pIsFinalType;
  }

}
