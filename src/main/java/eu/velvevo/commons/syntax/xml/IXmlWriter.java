package eu.velvevo.commons.syntax.xml;

import java.io.IOException;

/**
 * Écriture de XML au fil de l'eau : les balises ouvrantes sont écrites en deux temps (début, puis
 * attributs, puis fin simple ou vide).
 */
public interface IXmlWriter {

  void writeHeaderXml(String pEncoding) throws IOException;

  /**
   * Leaves the tag open: add writeAttribute calls, then end with writeEndOpenTag or
   * writeEndEmptyTag.
   */
  void writeStartTag(String pName) throws IOException;

  /** Un attribut de valeur null n'est pas écrit. */
  void writeAttribute(String pName, CharSequence pValue) throws IOException;

  void writeEndOpenTag() throws IOException;

  void writeEndEmptyTag() throws IOException;

  void writeEmptyTag(String pName) throws IOException;

  void writeOpenTag(String pName) throws IOException;

  /**
   * The name must match the tag being closed.
   */
  void writeCloseTag(String pName) throws IOException;

  void writeText(String pText) throws IOException;

  void writeText(char[] pText, int pStart, int pLength) throws IOException;

  /** Du XML déjà formé, écrit tel quel. */
  void writeXmlFragment(String pXml) throws IOException;

  /** Du texte, échappé comme par writeText. */
  default void characters(char[] pText, int pStart, int pLength) throws IOException {
    writeText(pText, pStart, pLength);
  }

  default void characters(CharSequence pText) throws IOException {
    writeText(pText.toString());
  }

  /** Vide et ferme la sortie si elle peut l'être. */
  void close() throws IOException;

}
