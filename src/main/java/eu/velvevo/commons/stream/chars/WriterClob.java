package eu.velvevo.commons.stream.chars;

import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Un Writer en mémoire dont le texte écrit se lit comme une CharSequence ou se relit par un Reader.
 */
public class WriterClob extends Writer implements CharSequence {

  protected StringBuilder fBuf = new StringBuilder();

  @Override
  public void write(char[] pChars, int pOffset, int pLength) {
    fBuf.append(pChars, pOffset, pLength);
  }

  /**
   * Nothing to flush or release: the text stays in memory and stays readable after close.
   */
  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

  public Reader getReader(boolean pEnsureBuffered) {
    // The Reader works on a snapshot, so text written afterwards does not reach it.
    return new StringReader(fBuf.toString());
  }

  /** Libère le texte. */
  public void closeStream() {
    // A new builder drops the old text, and length becomes 0.
    fBuf = new StringBuilder();
  }

  @Override
  public int length() {
    return fBuf.length();
  }

  @Override
  public char charAt(int pIndex) {
    return fBuf.charAt(pIndex);
  }

  @Override
  public CharSequence subSequence(int pStart, int pEnd) {
    return fBuf.subSequence(pStart, pEnd);
  }

  @Override
  public String toString() {
    return fBuf.toString();
  }

}
