/*
 * Parses a .properties stream fed one char at a time and rewrites it with localized values. append
 * runs a state machine that drops blank lines, comments and leading whitespace, and joins
 * backslash-continued lines into fLogicalLine. Each finished logical line goes to
 * xTreatLogicalLine. It splits key from value, runs the value through the command stack, looks up
 * the localized text and writes "key=value" ending in CRLF. sourceEnded flushes a final
 * unterminated line and resets the state for another source, and failures go to
 * xTreatFailedCommand.
 */
package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer.ICommandErrorHandler;
import com.velvevo.l10n.ILocalizer.Stage;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.ScannerBase;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

public class PropertiesScanner extends ScannerBase {

  /**
   * Holds the current logical line without terminators, leading whitespace or continuation
   * backslashes. xTreatLogicalLine cuts it down to the key, so the value must be copied into
   * fTmpBuf first.
   */
  protected StringBuilder fLogicalLine = new StringBuilder(1024);
  protected StringBuilder fTmpBuf = new StringBuilder(1024);

  /**
   * fIsNewLine marks the first significant char of a line, and fSkipWhiteSpace drops leading
   * blanks. fAppendedLineBegin marks a continuation line, fPrecedingBackslash tracks backslash
   * parity, and fSkipLF swallows the '\n' after a continuation ended by '\r'.
   */
  protected boolean fIsNewLine = true, fIsCommentLine = false, fSkipWhiteSpace = true, fAppendedLineBegin = false, fPrecedingBackslash = false,
      fSkipLF = false;

  @Override
  public void initSource(IL10nFormat pFormatSource, Map<String, Object> pStartParams) throws Exception {
    super.initSource(pFormatSource, pStartParams);
  }

  @Override
  public void write(byte b) throws IOException {
    // Each byte maps to the char with the same value from 0 to 255, so the stream is read as
    // ISO-8859-1.
    append((char)(0xff & b));
  }

  /**
   * Scans a *.properties source char by char, assembling logical lines (comments, blank lines and
   * backslash line continuations are handled here).
   */
  @Override
  public Appendable append(char c) throws IOException {
    if(fSkipLF) {
      fSkipLF = false;
      if(c == '\n') {
        return this;
      }
    }
    if(fSkipWhiteSpace) {
      if(c == ' ' || c == '\t' || c == '\f') {
        return this;
      }
      // While skipping whitespace, a line break is a blank line and is dropped. On a continuation
      // line it must still end the logical line, even if that line is empty.
      if(!fAppendedLineBegin && (c == '\r' || c == '\n')) {
        return this;
      }
      fSkipWhiteSpace = false;
      fAppendedLineBegin = false;
    }
    if(fIsNewLine) {
      fIsNewLine = false;
      // A '#' or '!' marks a comment only as the first non-blank char of a non-continuation line,
      // and the marker is not kept.
      if(c == '#' || c == '!') {
        fIsCommentLine = true;
        return this;
      }
    }
    if(c != '\n' && c != '\r') {
      fLogicalLine.append(c);
      if(c == '\\') {
        // Toggling gives parity: two trailing backslashes are one escaped backslash, while three
        // continue the line.
        fPrecedingBackslash = !fPrecedingBackslash;
      } else {
        fPrecedingBackslash = false;
      }
    } else {
      // Comment lines never continue, even when they end with a backslash, because this branch is
      // checked first.
      if(fIsCommentLine) {
        xTreatComment();
        fIsCommentLine = false;
        fIsNewLine = true;
        fSkipWhiteSpace = true;
        fLogicalLine.setLength(0);
      } else if(fLogicalLine.length() == 0) {
        fIsCommentLine = false;
        fIsNewLine = true;
        fSkipWhiteSpace = true;
        fLogicalLine.setLength(0);
      } else {
        if(fPrecedingBackslash) {
          // Removes the continuation backslash and skips the next line's leading blanks, so "a=b\"
          // followed by "   c" gives "a=bc".
          fLogicalLine.setLength(fLogicalLine.length() - 1);
          fSkipWhiteSpace = true;
          fAppendedLineBegin = true;
          fPrecedingBackslash = false;
          if(c == '\r') {
            fSkipLF = true;
          }
        } else {
          xTreatLogicalLine();
          fSkipWhiteSpace = true;
          fIsNewLine = true;
          fLogicalLine.setLength(0);
        }
      }
    }
    return this;
  }

  @Override
  public void sourceEnded() throws IOException {
    try {
      // A last line without a terminator is still processed.
      if(fLogicalLine.length() > 0) {
        if(fIsCommentLine) {
          xTreatComment();
        } else {
          xTreatLogicalLine();
        }
      }
    } finally {
      super.sourceEnded();
      fLogicalLine.setLength(0);
      fTmpBuf.setLength(0);
      fIsNewLine = true;
      fIsCommentLine = false;
      fSkipWhiteSpace = true;
      fAppendedLineBegin = false;
      fPrecedingBackslash = false;
      fSkipLF = false;
    }
  }

  protected void xTreatLogicalLine() throws IOException {
    List<IL10nMethod> vMethods = getCommandStackMethods();
    StringBuilder vRawLine = fLogicalLine;
    IL10nCommand vCommand = null;
    int vCountMethods = vMethods.size();
    Stage vStage = Stage.decoding;
    try {
      // Décomposition de la ligne logique en clé et valeur
      int vEndKey = 0;
      char vC;
      int vStartValue = 0;
      boolean vWsEnd = false;
      int vLen = vRawLine.length();
      // The key ends at the first unescaped whitespace, '=' or ':'. A backslash pulls the next
      // char into the key, so "a\ b=c" gives vEndKey 4 and a value start of 5.
      for(int i = 0; i < vLen; i++) {
        switch(vC = vRawLine.charAt(i)) {
          case ' ' :
          case '\t' :
          case '\f' :
            vStartValue = i + 1;
            vWsEnd = true;
            i = vLen;
            break;
          case '=' :
          case ':' :
            vStartValue = i + 1;
            i = vLen;
            break;
          case '\\' :
			i++;
          default :
            vEndKey = i + 1;
            break;
        }
      }
      // Skips blanks after the key, and skips one '=' or ':' only if the key ended on whitespace.
      // So "key = value" starts the value at 6, while "a==b" keeps "=b" as the value.
      for(int i = vStartValue; i < vLen; i++) {
        switch(vC = vRawLine.charAt(i)) {
          case ' ' :
          case '\t' :
          case '\f' :
            vStartValue = i + 1;
            break;
          case '=' :
          case ':' :
            if(vWsEnd) {
              vWsEnd = false;
              vStartValue = i + 1;
              break;
            }
            // falls through
          default :
            i = vLen;
            break;
        }
      }
      StringBuilder vValue = fTmpBuf;
      vValue.setLength(0);
      vValue.append(vRawLine, vStartValue, vLen);
      StringBuilder vKey = vRawLine;
      vKey.setLength(vEndKey);
      vKey = PropertiesMethod.decodeText(vKey);
      // The value is decoded by each method in stack order, while the key gets only the properties
      // unescaping.
      for(int vIdx = 0; vIdx < vCountMethods; vIdx++) {
        vValue = vMethods.get(vIdx).decodeText(vValue, "ISO-8859-1");
      }
      vStage = Stage.parsing;
      vCommand = new Command(fLocalizer);
      vCommand.putParam("key", vKey.toString());
      vCommand.setNaturalText(vValue.toString());
      vStage = Stage.visiting;
      for(int vIdx = 0; vIdx < vCountMethods; vIdx++) {
        vCommand = vMethods.get(vIdx).visitCommand(vCommand);
      }
      if(fLocalizer.getLocalizerHandler() != null) {
        vStage = Stage.localizerHandler;
        fLocalizer.getLocalizerHandler().handleCommand(vCommand);
      }
      // Lookup and output happen only if natural text remains and an output target exists;
      // otherwise the line produces no output.
      if(vCommand.getNaturalText() != null && (fResultAppendable != null || fResultOutputStream != null)) {
        vStage = Stage.dictionaryResolving;
        CharSequence vRes = fLocalizer.getDictionary() != null ? fLocalizer.getDictionary().getLocalizedText(vCommand) : null;
        if(vRes == null) {
          vStage = Stage.dictionaryNoEntry;
          throw EXCEPTION_NOENTRYDICTIONARY;
        }
        // Other CharSequences are copied into a StringBuilder because the encoders edit their
        // buffer in place.
        StringBuilder vResult = vRes.getClass() == StringBuilder.class ? (StringBuilder)vRes : new StringBuilder(vRes);
        vStage = Stage.encoding;
        // The key is escaped as a key, so every space is escaped, and uses the scanner's own UTF-8
        // flag.
        vKey = PropertiesMethod.encodeResult(vKey, true, isUtf8Encoding());
        vKey.append('=');
        vStage = Stage.serializing;
        xAppendResult(vKey, 0, vKey.length());
        vStage = Stage.encoding;
        // Encoding runs the stack in reverse, so the first decoder becomes the last encoder.
        for(int vIdx = vCountMethods - 1; vIdx >= 0; vIdx--) {
          vResult = vMethods.get(vIdx).encodeResult(vResult, "ISO-8859-1");
        }
        vStage = Stage.serializing;
        xAppendResult(vResult, 0, vResult.length());
        vKey.setLength(0);
        // The key buffer is reused for the terminator, so every output line ends with CRLF
        // whatever the source used.
        vKey.append("\r\n");
        xAppendResult(vKey, 0, vKey.length());
      }
    } catch(Exception e) {
      // vStage names the last stage entered, which tells the handler and the throw decision where
      // the line failed.
      xTreatFailedCommand(vRawLine, vCommand, vStage, e);
    }
  }

  protected void xTreatComment() {
    // Comments are ignored.
  }

  /**
   * An Appendable target takes priority. For a byte stream, an ISO-8859-1 writer is created on
   * first use and kept. With neither target, output is dropped.
   */
  protected void xAppendResult(CharSequence pChars, int pStart, int pEnd) throws IOException {
    if(fResultAppendable != null) {
      fResultAppendable.append(pChars, pStart, pEnd);
    } else if(fResultOutputStream != null) {
      if(fInternalWriter == null) {
        fInternalWriter = new OutputStreamWriter(fResultOutputStream, "ISO-8859-1");
      }
      fInternalWriter.append(pChars, pStart, pEnd);
    }
  }

  protected void xTreatFailedCommand(StringBuilder pRawCommand, IL10nCommand pCommand, Stage pStage, Exception pExc) throws IOException {
    @SuppressWarnings("null")
    ICommandErrorHandler vErrorHandler = fLocalizer.getCommandErrorHandler();
    StringBuilder vBuf = null;
    if(vErrorHandler != null) {
      vBuf = new StringBuilder(pRawCommand.length() + 100);
      vErrorHandler.handleCommandError(fLocalizer, pRawCommand, pCommand, pStage, pExc, vBuf);
      // On a dictionary failure the line is still written, as the key, '=', the handler's
      // re-encoded text and CRLF. Other stages write nothing here.
      if(pStage == Stage.dictionaryResolving || pStage == Stage.dictionaryNoEntry) {
        StringBuilder vKey = PropertiesMethod.encodeResult(new StringBuilder((String)pCommand.getParam("key")), true, isUtf8Encoding());
        vKey.append('=');
        xAppendResult(vKey, 0, vKey.length());
        if(vBuf.length() > 0) {
          try {
            List<IL10nMethod> vMethods = getCommandStackMethods();
            for(int i = vMethods.size() - 1; i >= 0; i--) {
              vBuf = vMethods.get(i).encodeResult(vBuf, "ISO-8859-1");
            }
          } catch(Exception e) {
            // If re-encoding fails, the trace is printed and the buffer as last encoded is written
            // anyway.
            e.printStackTrace();
          }
          xAppendResult(vBuf, 0, vBuf.length());
        }
        vKey.setLength(0);
        vKey.append("\r\n");
        xAppendResult(vKey, 0, vKey.length());
      }
    }
    // getThrowExceptionOnError is a bit mask over stages. If the failed stage's bit is set, an
    // IOException is rethrown as is and other exceptions are wrapped with the handler's text.
    // Otherwise the line is skipped and scanning goes on.
    if((fLocalizer.getThrowExceptionOnError() & pStage.getBit()) != 0) {
      IOException vExc;
      if(pExc != null && pExc instanceof IOException) {
        vExc = (IOException)pExc;
      } else {
        vExc = new IOException("Command failed... " + (vBuf != null ? vBuf.toString() : ""));
      }
      throw vExc;
    }

  }

  /**
   * Whether keys are encoded for UTF-8 output. Default is false (ISO-8859-1 .properties format);
   * subclasses may override it.
   */
  public boolean isUtf8Encoding() {
    return false;
  }
}
