/*
 * Holds one localization setup (dictionary, command handler, error handler, error stage filter,
 * properties) and opens sources on it. Each initSource call yields a localizer bound to one source
 * URI, its format and a fresh scanner of the format's type. The content then reaches that scanner
 * through parseStream or through the Writer, Appendable or OutputStream wrappers. A non-null
 * fScanner marks an open source, and opening another one meanwhile works on a clone with the same
 * setup. sourceEnded, called directly or by closing a wrapper, ends the source and frees this
 * localizer for the next initSource.
 */
package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nScanner;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Le localiseur : porte la configuration (dictionnaire, handlers, propriétés) et, pour chaque source, un nouveau
 * scanner du type donné par le format.
 */
public class Localizer implements ILocalizer.ILocalizerForScanner {

  protected IL10nDictionary fDictionary = null;
  protected ILocalizerHandler fLocalizerHandler = null;
  protected ICommandErrorHandler fCommandErrorHandler = null;
  /**
   * Stage bit filter, ALLSTAGES by default; this class only stores it and hands it out through the
   * getter.
   */
  protected int fThrowExceptionOnError = ALLSTAGES;
  /**
   * Each localizer owns its map; a clone gets a copy of the entries, so later setProperty calls on
   * one do not reach the other, though the value objects are shared.
   */
  protected Map<String, Object> fProperties = new HashMap<>();

  protected String fUriSource = null;
  protected IL10nFormat fFormatSource = null;
  /**
   * Set by xLocalizerForSource and cleared by sourceEnded; in this class it is non-null only while
   * a source is open.
   */
  protected IL10nScanner.IScannerForLocalizer fScanner = null;

  @Override
  public void setDictionary(IL10nDictionary pDictionary) {
    fDictionary = pDictionary;
  }

  @Override
  public IL10nDictionary getDictionary() {
    return fDictionary;
  }

  @Override
  public void setLocalizerHandler(ILocalizerHandler pLocalizerHandler) {
    fLocalizerHandler = pLocalizerHandler;
  }

  @Override
  public ILocalizerHandler getLocalizerHandler() {
    return fLocalizerHandler;
  }

  @Override
  public void setThrowExceptionOnError(int pThrowExceptionOnErrorStageFilter) {
    fThrowExceptionOnError = pThrowExceptionOnErrorStageFilter;
  }

  @Override
  public int getThrowExceptionOnError() {
    return fThrowExceptionOnError;
  }

  @Override
  public void setCommandErrorHandler(ICommandErrorHandler pExceptionHandler) {
    fCommandErrorHandler = pExceptionHandler;
  }

  @Override
  public ICommandErrorHandler getCommandErrorHandler() {
    return fCommandErrorHandler;
  }

  @Override
  public Map<String, Object> getProperties() {
    return fProperties;
  }

  @Override
  public void setProperty(String pName, Object pVal) {
    fProperties.put(pName, pVal);
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParams) throws Exception {
    // The scanner is created and bound to vLoc before its initSource runs; the returned localizer,
    // possibly a clone, is the one to feed and end.
    Localizer vLoc = xLocalizerForSource(pUriSource, pFormat);
    vLoc.fScanner.initSource(pFormat, pParams);
    return vLoc;
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParams, OutputStream pOut) throws Exception {
    Localizer vLoc = xLocalizerForSource(pUriSource, pFormat);
    vLoc.fScanner.initSource(pFormat, pParams, pOut);
    return vLoc;
  }

  @Override
  public ILocalizer initSource(String pUriSource, IL10nFormat pFormat, Map<String, Object> pParams, Appendable pOut) throws Exception {
    Localizer vLoc = xLocalizerForSource(pUriSource, pFormat);
    vLoc.fScanner.initSource(pFormat, pParams, pOut);
    return vLoc;
  }

  /**
   * Ce localiseur, ou un clone si une source y est encore ouverte (sourceEnded pas encore appelé), avec un scanner
   * neuf : les scanners gardent un état de lecture qui ne doit pas passer d'une source à l'autre.
   */
  protected Localizer xLocalizerForSource(String pUriSource, IL10nFormat pFormat) throws Exception {
    // A second initSource before sourceEnded returns a new localizer and leaves this one's open
    // source untouched; one after sourceEnded reuses this.
    Localizer vLoc = fScanner != null ? (Localizer) cloneLocalizer() : this;
    vLoc.fUriSource = pUriSource;
    vLoc.fFormatSource = pFormat;
    // The scanner type needs a no-argument constructor; without one, or if it throws, the
    // reflective exception propagates out of initSource.
    vLoc.fScanner = pFormat.getScannerType().getDeclaredConstructor().newInstance();
    vLoc.fScanner.initScanner(vLoc);
    return vLoc;
  }

  @Override
  public ILocalizer cloneLocalizer() {
    // Copies the setup only: URI, format and scanner stay null until xLocalizerForSource fills
    // them.
    Localizer vClone = new Localizer();
    vClone.fDictionary = fDictionary;
    vClone.fLocalizerHandler = fLocalizerHandler;
    vClone.fCommandErrorHandler = fCommandErrorHandler;
    vClone.fThrowExceptionOnError = fThrowExceptionOnError;
    vClone.fProperties.putAll(fProperties);
    return vClone;
  }

  @Override
  public String getUriSource() {
    return fUriSource;
  }

  @Override
  public IL10nFormat getFormatSource() {
    return fFormatSource;
  }

  @Override
  public void parseStream(InputStream pFile) throws IOException {
    // Needs an open source: call it on the localizer returned by initSource, before sourceEnded.
    fScanner.parseStream(pFile);
  }

  @Override
  public void parseStream(Reader pTokeniser) throws IOException {
    fScanner.parseStream(pTokeniser);
  }

  /**
   * Writer qui passe les caractères au scanner ; close() termine la source.
   */
  @Override
  public Writer wrapLocalizerAsWriter() throws IOException {
    return new Writer() {
      @Override
      public void write(char[] pBuf, int pOff, int pLen) throws IOException {
        fScanner.write(pBuf, pOff, pLen);
      }

      @Override
      public void write(int pC) throws IOException {
        // The cast keeps the low 16 bits of the int, as Writer.write(int) specifies.
        fScanner.append((char) pC);
      }

      @Override
      public void flush() throws IOException {
      }

      @Override
      public void close() throws IOException {
        sourceEnded();
      }
    };
  }

  @Override
  public Appendable wrapLocalizerAsAppendable() throws IOException {
    // A Writer is an Appendable, so the same object serves, and closing it still ends the source.
    return wrapLocalizerAsWriter();
  }

  /**
   * OutputStream qui passe les octets au scanner ; close() termine la source.
   */
  @Override
  public OutputStream wrapLocalizerAsOutputStream() throws IOException {
    return new OutputStream() {
      @Override
      public void write(int pB) throws IOException {
        // Only the low 8 bits of pB are kept, per the OutputStream contract.
        fScanner.write((byte) pB);
      }

      @Override
      public void write(byte[] pBuf, int pOff, int pLen) throws IOException {
        fScanner.write(pBuf, pOff, pLen);
      }

      @Override
      public void close() throws IOException {
        sourceEnded();
      }
    };
  }

  @Override
  public IL10nScanner getScanner() {
    return fScanner;
  }

  @Override
  public void sourceEnded() throws IOException {
    try {
      fScanner.sourceEnded();
    } finally {
      // Cleared even if the scanner fails to end, so the next initSource reuses this localizer
      // instead of cloning it.
      fScanner = null;
    }
  }
}
