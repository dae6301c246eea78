/*
 * Holds the export settings shared by the XLIFF handlers and sits in the handler chain, so
 * commands keep flowing to the sub-handlers while they are exported.
 */
package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nDictionary;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.handlers._ChainHandlerBase;

import org.xml.sax.ContentHandler;

/**
 * Base des handlers qui exportent en XLIFF les commandes rencontrées ; close() écrit l'export dans fXliffOutput.
 */
public abstract class XliffExportBase extends _ChainHandlerBase {

  /** Dictionnaire donnant les cibles (target) déjà connues. */
  protected IL10nDictionary fDictionaryForTarget = null;
  /**
   * This class has no setter for it, so it stays false unless a subclass assigns it.
   */
  protected boolean fAddTargetAsSource = false;
  protected boolean fAddNoteForDuplicates = false;
  protected boolean fAddNoteForSyntax = false;
  /**
   * SAX receiver of the export; it must be set before close writes to it.
   */
  protected ContentHandler fXliffOutput = null;
  protected String fDataType = null;
  protected String fSourceLanguage = null;
  protected String fTargetLanguage = null;

  public XliffExportBase() {
  }

  /**
   * Both sub-handlers are kept, so the exporter can sit in the middle of a chain.
   */
  public XliffExportBase(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    super(pSubLocalizerHandler, pSubCommandErrorHandler);
  }

  public void setDataType(String pDataType) {
    fDataType = pDataType;
  }

  public void setSourceLanguage(String pSourceLanguage) {
    fSourceLanguage = pSourceLanguage;
  }

  public void setTargetLanguage(String pTargetLanguage) {
    fTargetLanguage = pTargetLanguage;
  }

  public void setAddNoteForDuplicates(boolean pAddNoteForDuplicates) {
    fAddNoteForDuplicates = pAddNoteForDuplicates;
  }

  public void setXliffOutput(ContentHandler pXliffOutput) {
    fXliffOutput = pXliffOutput;
  }

  public void setDictionaryForTarget(IL10nDictionary pDictionaryForTarget) {
    fDictionaryForTarget = pDictionaryForTarget;
  }

  /**
   * Run it after the last command, since the export holds only the commands handled so far.
   */
  public abstract void close() throws Exception;
}
