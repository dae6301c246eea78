/*
 * Shared machinery for scanners. initSource resets the per-source state: method stack, params and
 * outputs. The stream and array entry points break the input down to single bytes or chars for the
 * subclass's write(byte) and append(char). sourceEnded flushes and closes whatever output the
 * source was given. getCurrentStackMethods and getCurrentParams return the live collections, so
 * callers see and make changes in place.
 */
package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.IL10nScanner;
import com.velvevo.l10n.ILocalizer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base des scanners : pile de méthodes, paramètres courants, sorties, et lecture des flux en octets ou en caractères.
 * Les sous-classes traitent append(char) et write(byte).
 */
public abstract class ScannerBase implements IL10nScanner.IScannerForLocalizer {

  /**
   * One shared instance built at class load, so its stack trace shows where the class was loaded,
   * not where it is thrown.
   */
  protected static final IOException EXCEPTION_NOENTRYDICTIONARY = new IOException("No entry in dictionary");

  protected ILocalizer.ILocalizerForScanner fLocalizer = null;

  protected Appendable fResultAppendable = null;
  protected OutputStream fResultOutputStream = null;
  /** Writer créé par les sous-classes au-dessus de fResultOutputStream. */
  protected Writer fInternalWriter = null;

  /** Pile de méthodes de la source, changée par les directives. */
  protected List<IL10nMethod> fCurrentStackMethods = new ArrayList<>();
  /** Méthodes données par la commande en cours ; vide, la pile courante s'applique. */
  protected List<IL10nMethod> fCommandStackMethods = new ArrayList<>();
  protected Map<String, Object> fCurrentParams = new HashMap<>();

  @Override
  public void initScanner(ILocalizer.ILocalizerForScanner pLocalizer) {
    fLocalizer = pLocalizer;
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParams) throws Exception {
    // A new list rather than clear(), so a list returned earlier by getCurrentStackMethods keeps
    // the previous source's methods.
    fCurrentStackMethods = new ArrayList<>();
    if (pFormat.getStartMethod() != null) fCurrentStackMethods.add(pFormat.getStartMethod());
    fCommandStackMethods.clear();
    // Copied so that changes made during the scan never reach the caller's map; null gives an
    // empty map.
    fCurrentParams = pParams != null ? new HashMap<>(pParams) : new HashMap<>();
    // Both outputs are reset; each three-argument overload sets one of them after this call.
    fResultAppendable = null;
    fResultOutputStream = null;
    fInternalWriter = null;
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParams, OutputStream pOut) throws Exception {
    initSource(pFormat, pParams);
    fResultOutputStream = pOut;
  }

  @Override
  public void initSource(IL10nFormat pFormat, Map<String, Object> pParams, Appendable pOut) throws Exception {
    initSource(pFormat, pParams);
    fResultAppendable = pOut;
  }

  @Override
  public List<IL10nMethod> getCurrentStackMethods() {
    return fCurrentStackMethods;
  }

  @Override
  public List<IL10nMethod> getCommandStackMethods() {
    // Falls back to the source stack while the current command gives no methods.
    return fCommandStackMethods.isEmpty() ? fCurrentStackMethods : fCommandStackMethods;
  }

  @Override
  public Map<String, Object> getCurrentParams() {
    return fCurrentParams;
  }

  @Override
  public int getCurrentLine() {
    // 0 means the line is unknown, and LogHandler then leaves the line out.
    return 0;
  }

  @Override
  public void parseStream(InputStream pStream) throws IOException {
    byte[] vBuf = new byte[4096];
    // read returns -1 at end of stream, and a 0-length read writes nothing; the stream is not
    // closed here.
    for (int vLen = pStream.read(vBuf); vLen >= 0; vLen = pStream.read(vBuf)) {
      write(vBuf, 0, vLen);
    }
  }

  @Override
  public void parseStream(Reader pReader) throws IOException {
    char[] vBuf = new char[4096];
    for (int vLen = pReader.read(vBuf); vLen >= 0; vLen = pReader.read(vBuf)) {
      write(vBuf, 0, vLen);
    }
  }

  @Override
  public void write(byte[] pSegment, int pOffset, int pLen) throws IOException {
    // Bytes go one at a time to the subclass's write(byte); e.g. offset 2 and length 3 send
    // indexes 2, 3 and 4.
    for (int i = pOffset, vEnd = pOffset + pLen; i < vEnd; i++) write(pSegment[i]);
  }

  @Override
  public void write(char[] pSegment, int pOffset, int pLen) throws IOException {
    for (int i = pOffset, vEnd = pOffset + pLen; i < vEnd; i++) append(pSegment[i]);
  }

  @Override
  public Appendable append(CharSequence pCsq) throws IOException {
    return append(pCsq, 0, pCsq.length());
  }

  @Override
  public Appendable append(CharSequence pCsq, int pStart, int pEnd) throws IOException {
    for (int i = pStart; i < pEnd; i++) append(pCsq.charAt(i));
    return this;
  }

  /**
   * Vide le writer interne puis ferme la sortie : la source est finie.
   */
  @Override
  public void sourceEnded() throws IOException {
    try {
      // The internal writer is flushed first so that its buffered chars reach fResultOutputStream
      // before that stream is closed.
      if (fInternalWriter != null) fInternalWriter.flush();
      if (fResultOutputStream != null) fResultOutputStream.close();
      // An Appendable that is not Closeable, such as a StringBuilder, is left open.
      if (fResultAppendable instanceof Closeable) ((Closeable) fResultAppendable).close();
    } finally {
      // Cleared even when flushing or closing fails, so no output is left behind for the next
      // source.
      fInternalWriter = null;
      fResultOutputStream = null;
      fResultAppendable = null;
    }
  }
}
