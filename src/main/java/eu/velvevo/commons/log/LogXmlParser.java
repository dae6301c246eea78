/*
 * Rebuilds a log message chain from XML. The outermost msg element becomes the loaded root, and
 * each nested msg becomes the parent of the msg that encloses it. Text inside desc and details
 * elements is collected and stored in the message on top of the stack.
 */
package eu.velvevo.commons.log;

import eu.velvevo.commons.util.xml.FragmentSaxHandlerBase;
import eu.velvevo.commons.util.xml.IObjectLoader;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;

/**
 * Lit un message de log et la chaine de ses parents au format :
 *
 * <pre>
 * &lt;msg type="Error"&gt;
 *   &lt;desc&gt;description&lt;/desc&gt;
 *   &lt;details&gt;pile...&lt;/details&gt;
 *   &lt;msg type="Error"&gt;...message parent...&lt;/msg&gt;
 * &lt;/msg&gt;
 * </pre>
 */
public class LogXmlParser extends FragmentSaxHandlerBase implements IObjectLoader<ILogMsg> {

  protected LogMsg fRoot;
  /**
   * Messages whose msg element is still open, with the innermost on top.
   */
  protected ArrayDeque<LogMsg> fStack = new ArrayDeque<>();
  protected StringBuilder fText;

  @Override
  public ILogMsg getLoadedObject() {
    return fRoot;
  }

  @Override
  protected boolean xStartElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws Exception {
    if(pLocalName == "msg") {
      LogMsg vMsg = new LogMsg();
      String vType = pAttributes.getValue("type");
      // An unknown type name makes valueOf throw IllegalArgumentException.
      vMsg.fLogType = vType != null ? ILogMsg.LogType.valueOf(vType) : ILogMsg.LogType.Error;
      if(fStack.isEmpty())
        fRoot = vMsg;
      else
        fStack.peek().setParentMsg(vMsg);
      fStack.push(vMsg);
      return true;
    }
    if(pLocalName == "desc" || pLocalName == "details") {
      // Starts collecting text; characters outside desc or details are ignored because fText is
      // null then.
      fText = new StringBuilder();
      return true;
    }
    return false;
  }

  @Override
  protected void xEndElement(String pNamespaceURI, String pLocalName, String pQName) throws Exception {
    if(pLocalName == "msg") {
      fStack.pop();
    } else if(fText != null && !fStack.isEmpty()) {
      if(pLocalName == "desc")
        fStack.peek().fDescription = fText.toString();
      else if(pLocalName == "details")
        fStack.peek().fDetails = fText.toString();
      // Cleared so that later text is not collected until the next desc or details element.
      fText = null;
    }
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    if(fText != null)
      fText.append(pCh, pStart, pLength);
  }

}
