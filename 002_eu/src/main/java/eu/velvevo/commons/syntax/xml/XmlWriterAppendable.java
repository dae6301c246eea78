package eu.velvevo.commons.syntax.xml;

import java.io.IOException;

/**
 * Écriture XML sur un Appendable ; textes et valeurs d'attributs sont échappés.
 */
public class XmlWriterAppendable {

  protected final Appendable fOut;

  public XmlWriterAppendable(Appendable pOut) {
    fOut = pOut;
  }

  /** &lt;name&gt; */
  public void writeOpenTag(String pName) throws IOException {
    fOut.append('<').append(pName).append('>');
  }

  /** &lt;/name&gt; */
  public void writeCloseTag(String pName) throws IOException {
    fOut.append("</").append(pName).append('>');
  }

  /** &lt;name, suivi des attributs puis de writeEndEmptyTag. */
  public void writeStartTag(String pName) throws IOException {
    fOut.append('<').append(pName);
  }

  public void writeAttribute(String pName, CharSequence pValue) throws IOException {
    fOut.append(' ').append(pName).append("=\"");
    writeEscaped(pValue, true);
    fOut.append('"');
  }

  public void writeEndEmptyTag() throws IOException {
    fOut.append("/>");
  }

  public void writeText(CharSequence pText) throws IOException {
    writeEscaped(pText, false);
  }

  protected void writeEscaped(CharSequence pText, boolean pInAttribute) throws IOException {
    for(int i = 0; i < pText.length(); i++) {
      char vC = pText.charAt(i);
      switch(vC) {
        case '<': fOut.append("&lt;"); break;
        case '>': fOut.append("&gt;"); break;
        case '&': fOut.append("&amp;"); break;
        case '"': fOut.append(pInAttribute ? "&quot;" : "\""); break;
        default: fOut.append(vC);
      }
    }
  }

}
