/*
 * Base for SAX content handlers that each parse one fragment of a document and pass the XMLReader
 * between them: a handler registers itself as the reader's content handler, counts element depth,
 * and at its fragment's closing tag reinstalls the previous handler and forwards that end event to
 * it. Subclasses supply xStartElement and may override xEndElement; startElement and endElement
 * are final and wrap non-SAX exceptions with the element name. An IAdaptable context supplies the
 * init-property map used for system-property substitution and for initProperty elements. One of
 * the three init methods must run before events arrive, to choose root, element or children mode.
 */
package eu.velvevo.commons.util.xml;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.initapp.SystemPropsParser;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.IAdaptable;
import eu.velvevo.commons.util.lang.Options;
import eu.velvevo.commons.util.lang.ScException;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class FragmentSaxHandlerBase implements IFragmentSaxHandler, Cloneable {

  public static final String TAG_xxx_ATT_code = "code";

  public static final String TAG_xxx_ATT_type = "type";

  public static final String TAG_initProperty = "initProperty";

  public static final String TAG_initProperty_ATT_value = "value";
  public static final String TAG_initProperty_ATT_key = "key";
  public static final String TAG_initProperty_ATT_current = "current";
  public static final String TAG_initProperty_ATT_ifEmpty = "ifEmpty";
  public static final String TAG_initProperty_ATT_ifNotSystemProperty = "ifNotSystemProperty";

  /**
   * Used only as the key passed to getAdapted to obtain the property map.
   */
  public interface IInitProps extends Map<String, Object> {
  }

  public static String replaceSystemProps(String pValue, IAdaptable pContext) {
    // A null value gives null, and a null context passes a null map to the parser.
    if(pValue == null) return null;
    return SystemPropsParser.replaceProps(pValue, pContext != null ? pContext.getAdapted(IInitProps.class) : null);
  }

  public static class SimpleContext implements IAdaptable {

    protected Map<String, Object> fProps;

    public SimpleContext() {
      fProps = new HashMap<>();
    }

    public SimpleContext(Map<String, Object> pProps) {
      fProps = pProps;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getAdapted(Class<T> pInterface) {
      // Only IInitProps is answered; any other interface yields null.
      if(pInterface == IInitProps.class)
        return (T)fProps;
      return null;
    }

  }

  protected ContentHandler fSaxHandlerParent = null;
  protected XMLReader fXMLReader = null;
  protected int fDepthTag = 0;
  /**
   * When true the parent already saw the fragment's start tag, so the hand-back comes at depth 0;
   * when false only the children belong to this handler and the parent's own closing tag arrives
   * at depth -1.
   */
  protected boolean fRootAlreadyReadByParent = true;
  protected IAdaptable fContext;

  public FragmentSaxHandlerBase() { }

  public FragmentSaxHandlerBase(IAdaptable pContext) {
    fContext = pContext;
  }

  @Override
  public XMLReader getXMLReader() {
    return fXMLReader;
  }

  @Override
  public void initSaxHandlerForRoot(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    // With no parent, endElement only counts depth and never hands the reader back.
    fSaxHandlerParent = null;
    declareHandler();
  }

  @Override
  public void initSaxHandlerForElement(XMLReader pReader, String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    fDepthTag = 0;
    fXMLReader = pReader;
    // The parent is whichever handler the reader holds at this moment, so this call must come from
    // inside that handler's event.
    fSaxHandlerParent = pReader.getContentHandler();
    // Sécurité, normalement fSaxHandlerParent != this
    if(fSaxHandlerParent == this) fSaxHandlerParent = null;
    declareHandler();
    fRootAlreadyReadByParent = true;
    // Replaying the start tag the parent already received brings the depth to 1 on this handler.
    startElement(pUri, pLocalName, pQName, pAttributes);
  }

  @Override
  public void initSaxHandlerForChildren(XMLReader pReader) {
    fDepthTag = 0;
    fXMLReader = pReader;
    fSaxHandlerParent = pReader.getContentHandler();
    // Sécurité, normalement fSaxHandlerParent != this
    if(fSaxHandlerParent == this) fSaxHandlerParent = null;
    declareHandler();
    fRootAlreadyReadByParent = false;
  }

  @Override
  public IAdaptable getContext() {
    return fContext;
  }

  @Override
  public IFragmentSaxHandler setContext(IAdaptable pContext) {
    fContext = pContext;
    return this;
  }

  @Override
  public final void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
    try {
      // Incrementing before dispatch is what makes isRootElt true during the first element.
      fDepthTag++;
      if(!xStartElement(pUri, pLocalName, pQName, pAttributes))
        xTagUnknown(pUri, pLocalName, pQName, pAttributes);
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Error on parsing xml start element '" + pLocalName + "'");
    }
  }

  @Override
  public final void endElement(String pNamespaceURI, String pLocalName, String pQName) throws SAXException {
    try {
      // In children mode the parent's closing tag arrives at depth 0 and is kept from xEndElement.
      // In element mode the fragment's own closing tag goes 1 to 0, reaches xEndElement, and is
      // then forwarded to the parent.
      if (fDepthTag > 0)
        xEndElement(pNamespaceURI, pLocalName, pQName);
      fDepthTag--;
      if (fSaxHandlerParent != null) {
        if (fRootAlreadyReadByParent) {
          if (fDepthTag == 0) {
            undeclareHandler();
            fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
          }
        } else if (fDepthTag == -1) {
          undeclareHandler();
          fSaxHandlerParent.endElement(pNamespaceURI, pLocalName, pQName);
        }
      }
    } catch (SAXException e) {
      throw e;
    } catch (Exception e) {
      throw LogMgr.wrapMessage(e, "Error on parsing xml end element '" + pLocalName + "'");
    }
  }

  @Override
  public void setDocumentLocator(Locator locator) {
  }

  @Override
  public void startDocument() throws SAXException {
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
  }

  @Override
  public void endDocument() throws SAXException {
  }

  public int getDepthTag() {
    return fDepthTag;
  }

  protected void xTagUnknown(String pUri, String pLocalName, String pName, Attributes pAttributes) {
  }

  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
  }

  protected abstract boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception;

  protected boolean isRootElt() {
    return fDepthTag == 1;
  }

  protected String replaceSystemProps(String pValue) {
    if(pValue == null) return null;
    return SystemPropsParser.replaceProps(pValue, fContext != null ? fContext.getAdapted(IInitProps.class) : null);
  }

  /**
   * Returns null without a context; subclasses such as BeanLoader fall back to their own map.
   */
  protected Map<String, Object> getInitProperties() {
    IAdaptable vContext = getContext();
    if(vContext == null) return null;
    return vContext.getAdapted(IInitProps.class);
  }

  protected void setInitProperty(Attributes pAttributes) {
    IAdaptable vContext = getContext();
    if(vContext == null)
      throw new ScException("Set initProperty without loader context defined.");
    setInitProperty(pAttributes, vContext.getAdapted(IInitProps.class));
  }

  /**
   * ifEmpty skips a key already present, even one mapped to null, and ifNotSystemProperty skips a
   * key SystemProps knows. A type of int, long or boolean parses the value, so key port, value
   * 8080, type int stores Integer 8080; any other type keeps the string. current is only read when
   * no type is given and the handler is an IObjectLoader, storing the object loaded so far.
   */
  protected void setInitProperty(Attributes pAttributes, Map<String, Object> pProps) {
    if(pProps == null)
      throw new ScException("Set initProperty without a property map defined in the loader context.");
    String vKey = pAttributes.getValue(TAG_initProperty_ATT_key);
    if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_ifEmpty))) {
      if(pProps.containsKey(vKey))
        return;
    }
    if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_ifNotSystemProperty))) {
      if(SystemProps.getProperty(vKey) != null)
        return;
    }
    String vType = pAttributes.getValue(TAG_xxx_ATT_type);
    String vValStr = pAttributes.getValue(TAG_initProperty_ATT_value);
    Object vValue = vValStr;
    if(vType != null) {
      if(vType.equals("int"))
        vValue = Integer.parseInt(vValStr);
      else if(vType.equals("long"))
        vValue = Long.parseLong(vValStr);
      else if(vType.equals("boolean"))
        vValue = Boolean.parseBoolean(vValStr);
    } else if(Options.isTrue(pAttributes.getValue(TAG_initProperty_ATT_current)) && this instanceof IObjectLoader<?>) {
      vValue = ((IObjectLoader<?>)this).getLoadedObject();
    }
    pProps.put(vKey, vValue);
  }

  protected void declareHandler() {
    // Before an init method sets the reader there is nothing to register with.
    if(fXMLReader != null) {
      fXMLReader.setContentHandler(this);
    }
  }

  protected void undeclareHandler() {
    if(fXMLReader != null) {
      fXMLReader.setContentHandler(fSaxHandlerParent);
    }
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // The copy is shallow, so the context and subclass fields are shared; only the parsing state
    // is reset so the clone can be attached to another reader.
    FragmentSaxHandlerBase vClone = (FragmentSaxHandlerBase)super.clone();
    vClone.fSaxHandlerParent = null;
    vClone.fDepthTag = 0;
    vClone.fRootAlreadyReadByParent = true;
    vClone.fXMLReader = null;
    return vClone;
  }

}
