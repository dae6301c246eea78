/*
 * Writes XML straight to an Appendable: tag pieces and fragments are appended as given, while text
 * and attribute values go through writeChar for entity escaping. An opening tag is built by
 * writeStartTag, any writeAttribute calls, then writeEndOpenTag or writeEndEmptyTag. As an
 * Appendable itself it forwards characters unescaped, which lets XonSerializer write its own
 * markup through it.
 */
package eu.velvevo.commons.syntax.xml;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * {@link IXmlWriter} sur un Appendable ; en tant qu'Appendable, il écrit du XML déjà formé tel quel.
 */
public class XmlWriterAppendable implements IXmlWriter, Appendable {

  protected Appendable fOut;

  public XmlWriterAppendable(Appendable pOut) {
    fOut = pOut;
  }

  @Override
  public void writeHeaderXml(String pEncoding) throws IOException {
    fOut.append("<?xml version=\"1.0\" encoding=\"").append(pEncoding).append("\"?>");
  }

  @Override
  public void writeStartTag(String pName) throws IOException {
    fOut.append('<').append(pName);
  }

  @Override
  public void writeAttribute(String pName, CharSequence pValue) throws IOException {
    // A null value drops the whole attribute, name included, rather than writing an empty one.
    if(pValue == null)
      return;
    fOut.append(' ').append(pName).append("=\"");
    for(int i = 0; i < pValue.length(); i++)
      writeChar(pValue.charAt(i), true);
    fOut.append('"');
  }

  @Override
  public void writeEndOpenTag() throws IOException {
    fOut.append('>');
  }

  @Override
  public void writeEndEmptyTag() throws IOException {
    fOut.append("/>");
  }

  @Override
  public void writeEmptyTag(String pName) throws IOException {
    fOut.append('<').append(pName).append("/>");
  }

  @Override
  public void writeOpenTag(String pName) throws IOException {
    fOut.append('<').append(pName).append('>');
  }

  @Override
  public void writeCloseTag(String pName) throws IOException {
    fOut.append("</").append(pName).append('>');
  }

  @Override
  public void writeText(String pText) throws IOException {
    for(int i = 0; i < pText.length(); i++)
      writeChar(pText.charAt(i), false);
  }

  @Override
  public void writeText(char[] pText, int pStart, int pLength) throws IOException {
    // Covers indices pStart up to pStart + pLength - 1.
    for(int i = pStart; i < pStart + pLength; i++)
      writeChar(pText[i], false);
  }

  @Override
  public void writeXmlFragment(String pXml) throws IOException {
    fOut.append(pXml);
  }

  protected void writeChar(char pChar, boolean pInAttribute) throws IOException {
    switch(pChar) {
      case '&': fOut.append("&amp;"); break;
      case '<': fOut.append("&lt;"); break;
      case '>': fOut.append("&gt;"); break;
      // Double quotes delimit attribute values, so '"' is escaped only there and stays literal in
      // text; e.g. a<"b" as text gives a&lt;"b".
      case '"': fOut.append(pInAttribute ? "&quot;" : "\""); break;
      default: fOut.append(pChar);
    }
  }

  @Override
  public Appendable append(CharSequence pXml) throws IOException {
    fOut.append(pXml);
    return this;
  }

  @Override
  public Appendable append(CharSequence pXml, int pStart, int pEnd) throws IOException {
    fOut.append(pXml, pStart, pEnd);
    return this;
  }

  @Override
  public Appendable append(char pChar) throws IOException {
    fOut.append(pChar);
    return this;
  }

  @Override
  public void close() throws IOException {
    // Flushes before closing, and does neither for an output such as a StringBuilder that supports
    // neither.
    if(fOut instanceof Flushable)
      ((Flushable) fOut).flush();
    if(fOut instanceof Closeable)
      ((Closeable) fOut).close();
  }

}
