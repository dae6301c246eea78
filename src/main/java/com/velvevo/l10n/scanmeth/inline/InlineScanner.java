/*
 * Streams text through a state machine that copies everything outside start and end delimiters to
 * the result and turns each delimited command into localized output. Characters arrive through
 * append and bytes through write, and both share fParserState, whose numeric range tells whether
 * the scanner is matching the start delimiter, reading a method list, or inside a command body. A
 * finished command first has its optional method list resolved by xTreatMethods. It then goes to
 * xTreatRawCommand, which decodes, parses, visits, looks up the dictionary and re-encodes through
 * the command's methods. Commands without natural text are directives that push or pop the current
 * method stack and parameters, after which xInitParser rebuilds delimiters and charset from that
 * stack.
 */
package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nFormat;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.ScannerBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results go to the inherited fResultAppendable or fResultOutputStream; when both are null, text
 * outside commands is dropped and dictionary lookup is skipped.
 */
public class InlineScanner extends ScannerBase {

  /**
   * States 0 to 9999 count how many start-delimiter units have matched while outside a command.
   * 10000 and 10001 are char-only states: just after a full start delimiter, and while reading
   * method names. 20000 plus k means inside a command body with k end-delimiter units matched.
   */
  protected static final int PARSERSTATE_OUT = 0;
  protected static final int PARSERSTATE_OUT_MAX = 9999;
  protected static final int PARSERSTATE_START = 10000;
  protected static final int PARSERSTATE_METHODS = 10001;
  protected static final int PARSERSTATE_IN = 20000;

  /**
   * Below PARSERSTATE_OUT_MAX this value doubles as the index of the next start-delimiter unit to
   * compare, so it must be reset whenever the delimiter arrays change.
   */
  protected int fParserState = PARSERSTATE_OUT;

  /**
   * Starts at 1 and grows on every newline char or byte seen, including those inside commands and
   * delimiters.
   */
  protected int fCurrentLine = 1;

  /**
   * In byte mode the command body is kept as raw bytes and decoded only once the end delimiter
   * completes, so multibyte sequences are never split.
   */
  protected ByteArrayOutputStream fBytesCommand = new ByteArrayOutputStream(1024);

  /**
   * Shared buffer: the char-mode command body, the method names while in PARSERSTATE_METHODS, and
   * the decoded byte-mode body.
   */
  protected StringBuilder fRawCommand = new StringBuilder();

  /**
   * Flat list of alternating (method stack, params map) pairs saved by directives; created on
   * first directive.
   */
  protected List<Object> fStackDirectives = null;

  // @inline : méthodes et directives, à partir du Localizer
  protected char[] fStartIdentifier;
  protected char[] fEndIdentifier;
  /**
   * Byte forms are compared by write(byte), char forms by append(char); both come from
   * xInitParser.
   */
  protected byte[] fStartIdentifierBytes;
  protected byte[] fEndIdentifierBytes;
  /**
   * Character that, right after the start delimiter, introduces a method list; 0 while xInitParser
   * searches, then defaulted to '@'.
   */
  protected char fMethodIdentifier;

  // @inline : Charset
  protected String fCharSet = "UTF-8";

  @Override
  public void initSource(IL10nFormat pFormatSource, Map<String, Object> pStartParams) throws Exception {
    super.initSource(pFormatSource, pStartParams);
    // Delimiters must be built before any write or append indexes into them, and the state is
    // reset so nothing carries over from a previous source.
    xInitParser();
    fParserState = PARSERSTATE_OUT;
    fCurrentLine = 1;
  }

  @Override
  public int getCurrentLine() {
    return fCurrentLine;
  }

  @Override
  public void write(byte pByte) throws IOException {
    // Counted before any state handling, so a newline inside a command still advances the line.
    if (pByte == '\n') fCurrentLine++;
    if (fParserState < PARSERSTATE_OUT_MAX) {
      // Parser dans un état où il sait qu'il n'est pas engagé dans une commande valide (ne peut pas y entrer), on reste à l'extérieur
      if (pByte == fStartIdentifierBytes[fParserState]) {
        fParserState++;
        // Byte mode skips START and METHODS and goes straight into the body; method names are
        // taken later from the decoded text.
        if (fParserState == fStartIdentifierBytes.length) {
          fRawCommand.setLength(0);
          fBytesCommand.reset();
          fParserState = PARSERSTATE_IN;
        }
      } else {
        if (fParserState > PARSERSTATE_OUT) { // La séquence de caractères partiellement lue ne rentre pas dans une commande
          // Partial start match failed: the bytes matched so far are ordinary text, e.g. two of
          // three start bytes then another byte writes those two bytes, then the current one.
          xAppendResult(fStartIdentifierBytes, 0, fParserState); // on les append comme ils sont
          fParserState = PARSERSTATE_OUT;
        }
        xAppendResult(pByte);
      }
    } else if (fParserState >= PARSERSTATE_IN) {
      // k, the number of end-delimiter bytes already matched.
      int vEndIdentiferIndex = fParserState - PARSERSTATE_IN;
      // IL est déjà dans une commande, on regarde si cela peut se fermer
      if (pByte == fEndIdentifierBytes[vEndIdentiferIndex]) {
        fParserState++;
        vEndIdentiferIndex++;
        // Fin avérée
        if (vEndIdentiferIndex == fEndIdentifierBytes.length) {
          // Traitement et décodage si méthode présente
          CharBuffer vChars = xDecodeBytes(fBytesCommand);
          // A body starting with the method identifier carries a method list: with '@', body "@a.b
          // x" yields methods "a.b" and raw command " x".
          if (vChars.length() > 0 && vChars.charAt(0) == fMethodIdentifier) {
            fRawCommand.setLength(0);
            int vEndIdxMethod = 1;
            for (int vLen = vChars.length(); vEndIdxMethod < vLen; vEndIdxMethod++) {
              char vC = vChars.charAt(vEndIdxMethod);
              if (xIsMethodChar(vC)) {
                fRawCommand.append(vC);
              } else {
                break;
              }
            }
            try {
              xTreatMethods(fRawCommand);
            } catch (IOException e) {
              // Leaves the scanner outside any command before the exception propagates.
              fRawCommand.setLength(0);
              fParserState = PARSERSTATE_OUT;
              throw e;
            }
            fRawCommand.setLength(0);
            fRawCommand.append(vChars, vEndIdxMethod, vChars.length());
          } else {
            fRawCommand.append(vChars);
          }
          try {
            xTreatRawCommand(fRawCommand);
          } finally {
            fRawCommand.setLength(0);
            fParserState = PARSERSTATE_OUT;
          }
        }
      } else {
        // Partial end match failed: the matched end bytes belong to the body, so they are restored
        // before the current byte.
        if (vEndIdentiferIndex > 0) { // La séquence de caractères partiellement lue ne rentre pas dans une commande
          fBytesCommand.write(fEndIdentifierBytes, 0, vEndIdentiferIndex); // on les append comme ils sont
          fParserState = PARSERSTATE_IN;
        }
        fBytesCommand.write(pByte);
      }
    }
  }

  /*
   * Parser simple par une machine à état qui traite au fur et à mesure le contenu de façon à traiter le minimum de données
   */
  @Override
  public Appendable append(char pC) throws IOException {
    if (pC == '\n') fCurrentLine++;
    if (fParserState < PARSERSTATE_OUT_MAX) {
      // Parser dans un état où il sait qu'il n'est pas engagé dans une commande valide (ne peut pas y entrer), on reste à l'extérieur
      if (pC == fStartIdentifier[fParserState]) {
        fParserState++;
        if (fParserState == fStartIdentifier.length) {
          fRawCommand.setLength(0);
          // The next char decides whether a method list follows.
          fParserState = PARSERSTATE_START;
        }
      } else {
        if (fParserState > PARSERSTATE_OUT) { // La séquence de caractères partiellement lue ne rentre pas dans une commande
          xAppendResult(fStartIdentifier, 0, fParserState); // on les append comme ils sont
          fParserState = PARSERSTATE_OUT;
        }
        xAppendResult(pC);
      }
    } else if (fParserState >= PARSERSTATE_IN) {
      int vEndIdentiferIndex = fParserState - PARSERSTATE_IN;
      // IL est déjà dans une commande, on regarde si cela peut se fermer
      if (pC == fEndIdentifier[vEndIdentiferIndex]) {
        fParserState++;
        vEndIdentiferIndex++;
        // Fin avérée
        if (vEndIdentiferIndex == fEndIdentifier.length) {
          try {
            // In char mode methods were already applied in PARSERSTATE_METHODS, and fRawCommand
            // holds only the body.
            xTreatRawCommand(fRawCommand);
          } finally {
            fRawCommand.setLength(0);
            fParserState = PARSERSTATE_OUT;
          }
        }
      } else {
        if (vEndIdentiferIndex > 0) { // La séquence de caractères partiellement lue ne rentre pas dans une commande
          fRawCommand.append(fEndIdentifier, 0, vEndIdentiferIndex); // on les append comme ils sont
          fParserState = PARSERSTATE_IN;
        }
        fRawCommand.append(pC);
      }
    } else if (fParserState == PARSERSTATE_START) {
      if (fMethodIdentifier == pC) {
        fParserState = PARSERSTATE_METHODS;
      } else {
        fParserState = PARSERSTATE_IN;
        // Re-dispatched in the body state so this char can also be the first end-delimiter char; a
        // command closed right after its start is then handled as empty.
        append(pC); // Double traitement du premier caractère pC pour le parser.
      }
    } else if (fParserState == PARSERSTATE_METHODS) {
      // Method chars accumulate until the first other char, e.g. "a.b" then a space: "a.b" is
      // treated, and the space becomes the first body char.
      if (xIsMethodChar(pC)) {
        fRawCommand.append(pC);
      } else { // On est dans les méthodes, mais le caractère est invalide
        try {
          xTreatMethods(fRawCommand);
        } catch (IOException e) {
          fRawCommand.setLength(0);
          fParserState = PARSERSTATE_OUT;
          throw e;
        }
        fRawCommand.setLength(0);
        // Methods are applied and the buffer is emptied for the body, which starts with the char
        // re-dispatched below.
        fParserState = PARSERSTATE_IN;
        append(pC); // Double traitement du premier caractère pC pour le parser.
      }
    }
    return this;
  }

  @Override
  public void sourceEnded() throws IOException {
    try {
      // States above PARSERSTATE_OUT_MAX cover START, METHODS and body states, i.e. a command
      // opened but never closed.
      if (fParserState > PARSERSTATE_OUT_MAX) {
        // A byte-mode body exists only in fBytesCommand, so it is decoded for the report.
        if (fBytesCommand.size() > 0) {
          CharBuffer vChars = xDecodeBytes(fBytesCommand);
          fRawCommand.setLength(0);
          fRawCommand.append(vChars);
        }
        xTreatFailedCommand(fRawCommand, null, ILocalizer.Stage.endSource, new IOException("Localization command without end : " + fRawCommand));
      }
    } finally {
      // Base cleanup runs even if the failure handler throws.
      super.sourceEnded();
      fRawCommand.setLength(0);
    }
  }

  protected Writer xGetOrCreateInternalWriter() throws IOException {
    if (fInternalWriter == null) {
      // Built in the charset current at creation; xInitParser drops it on a charset change so the
      // next call builds one with the new charset.
      fInternalWriter = new OutputStreamWriter(fResultOutputStream, fCharSet);
    }
    return fInternalWriter;
  }

  protected boolean xIsMethodChar(char pC) {
    // ASCII letters and digits plus '.', '@' and ':', the separators read by xTreatMethods and
    // xTreatMethodsStep.
    return pC == '.' || pC == '@' || pC == ':' || (pC >= 'A' && pC <= 'Z') || (pC >= 'a' && pC <= 'z') || (pC >= '0' && pC <= '9');
  }

  /**
   * List syntax is step:methods segments separated by '@'. With step property "b", "a:x.y@b:z"
   * skips "a:x.y", matches "b" and applies "z".
   */
  protected void xTreatMethods(StringBuilder pMethods) throws IOException {
    int vLen = pMethods.length();
    int vNextStart = 0;
    for (int i = 0; i < vLen; i++) {
      if (pMethods.charAt(i) == ':') {
        Object vStep = fLocalizer.getProperties().get("step");
        if (vStep != null && vStep.equals(pMethods.substring(vNextStart, i))) { // Step
          int vEnd = pMethods.indexOf("@", i);
          // Text after the next '@' belongs to other steps and is cut off.
          if (vEnd >= 0) pMethods.setLength(vEnd); // On enlève la suite
          pMethods.delete(0, i + 1); // On supprime la partie step
          xTreatMethodsStep(pMethods);
          return;
        } else {
          // Non-matching step: advance to the next '@', or to the end.
          for (; i < vLen; i++) {
            if (pMethods.charAt(i) == '@') break;
          }
        }
        vNextStart = i + 1;
      }
    }
    // Zero means no ':' was seen, so the whole list applies.
    if (vNextStart == 0) { // Pas de step
      xTreatMethodsStep(pMethods);
    } else if (vNextStart < vLen) { // On traite l'étape courante. Le début de pMethods est dégagé.
      xTreatMethodsStep(pMethods.delete(0, vNextStart));
    } else {
      // Every segment was step-prefixed and none matched, so the command gets no methods, e.g.
      // "a:x".
      fCommandStackMethods.clear(); // Clear des méthodes
    }
  }

  /**
   * Builds fCommandStackMethods from a dot-separated list; unknown codes and invalid pops go to
   * xTreatFailedCommand.
   */
  protected void xTreatMethodsStep(StringBuilder pMethods) throws IOException {
    boolean vExceptionTreated = false;
    try {
      fCommandStackMethods.clear(); // Initialise la stack des méthode de la commande
      int vLen = pMethods.length();
      if (vLen > 0) {
        int vOffset = 0;
        // A leading '.' means the list extends the current stack instead of replacing it.
        if (pMethods.charAt(vOffset) == '.') {
          fCommandStackMethods.addAll(fCurrentStackMethods); // Init de la stack des méthodes de la commande par héritage de la stack courante
          vOffset++;
        }
        for (int vEnd = vOffset; vEnd < vLen; vEnd++) {
          if (pMethods.charAt(vEnd) == '.') {
            // An empty segment pops the last method: ".a..b" over inherited [X,Y] adds a, pops it,
            // adds b, giving [X,Y,b].
            if (vOffset == vEnd) { // .. est situé directement après un .
              if (fCommandStackMethods.size() > 0) fCommandStackMethods.remove(fCommandStackMethods.size() - 1); // Dernière commande supprimée : ..
              else xTreatFailedCommand(pMethods, null, ILocalizer.Stage.methodUpdate, new IOException("'..' not allowed in empty stack method context."));
            } else {
              String vMethCd = pMethods.substring(vOffset, vEnd);
              IL10nMethod vMeth = (IL10nMethod) fLocalizer.getFormatSource().getAvailableMethods().get(vMethCd);
              if (vMeth == null) {
                // The flag marks exceptions thrown by xTreatFailedCommand itself, so the catch
                // blocks rethrow them instead of reporting them a second time.
                vExceptionTreated = true;
                xTreatFailedCommand(pMethods, null, ILocalizer.Stage.methodUpdate, new IOException("Unknown method : " + vMethCd));
                vExceptionTreated = false;
              } else {
                fCommandStackMethods.add(vMeth);
              }
            }
            vOffset = vEnd + 1;
          }
        }
        if (vOffset < vLen) { // Traitement du reste hors '.'
          IL10nMethod vMeth = (IL10nMethod) fLocalizer.getFormatSource().getAvailableMethods().get(pMethods.substring(vOffset, vLen));
          if (vMeth == null) {
            vExceptionTreated = true;
            xTreatFailedCommand(pMethods, null, ILocalizer.Stage.methodUpdate, new IOException("Unknown method : " + pMethods.substring(vOffset, vLen)));
            vExceptionTreated = false;
          } else {
            fCommandStackMethods.add(vMeth);
          }
        }
      }
    } catch (RuntimeException e) {
      if (vExceptionTreated) throw e;
      xTreatFailedCommand(pMethods, null, ILocalizer.Stage.methodUpdate, e);
    } catch (IOException e) {
      if (vExceptionTreated) throw e;
      xTreatFailedCommand(pMethods, null, ILocalizer.Stage.methodUpdate, e);
    }
  }

  /**
   * Decoding runs in stack order and encoding in reverse, so each method unwraps and rewraps at
   * the same nesting level.
   */
  protected void xTreatRawCommand(StringBuilder pRawCommand) throws IOException {
    List<IL10nMethod> vMethods = getCommandStackMethods();
    StringBuilder vRawCommand = pRawCommand;
    IL10nCommand vCommand = null;
    int vCountMethods = vMethods.size();
    ILocalizer.Stage vStage = ILocalizer.Stage.decoding;
    try {
      for (int i = 0; i < vCountMethods; i++) { // traitement de la commande en entrée
        vRawCommand = vMethods.get(i).decodeText(vRawCommand, fCharSet);
      }
      vStage = ILocalizer.Stage.parsing;
      // The last inline method whose parse override returns non-null wins; otherwise the default
      // parser is used.
      for (int i = vCountMethods - 1; i >= 0; i--) {
        IL10nMethod vMeth = vMethods.get(i);
        if (vMeth instanceof IL10nMethodInline) {
          vCommand = ((IL10nMethodInline) vMeth).overideParseCommand(vRawCommand, fLocalizer);
          if (vCommand != null) break;
        }
      }
      if (vCommand == null) {
        vCommand = MethodInlineBase.defaultParseCommand(vRawCommand, fLocalizer);
      }
      vStage = ILocalizer.Stage.visiting;
      for (int i = 0; i < vCountMethods; i++) { // Modif de la commande par les méthodes...
        vCommand = vMethods.get(i).visitCommand(vCommand);
      }
      if (fLocalizer.getLocalizerHandler() != null) {
        vStage = ILocalizer.Stage.localizerHandler;
        fLocalizer.getLocalizerHandler().handleCommand(vCommand);
      }
      // A command without natural text is a directive that changes scope, not output.
      if (vCommand.getNaturalText() == null) {
        xTreatDirective(vCommand);
      } else {
        if (fResultAppendable != null || fResultOutputStream != null) { // Generation de l'output que s'il y a un output writer
          vStage = ILocalizer.Stage.dictionaryResolving;
          CharSequence vRes = fLocalizer.getDictionary() != null ? fLocalizer.getDictionary().getLocalizedText(vCommand) : null;
          if (vRes == null) {
            vStage = ILocalizer.Stage.dictionaryNoEntry;
            // Raised here so the catch below reports it with stage dictionaryNoEntry.
            throw EXCEPTION_NOENTRYDICTIONARY;
          } else {
            StringBuilder vResult;
            // Exact class check: only a plain StringBuilder is reused without copying.
            if (vRes.getClass() == StringBuilder.class) { // Pour ne pas recopier si c'est deja un StringBuilder
              vResult = (StringBuilder) vRes;
            } else {
              vResult = new StringBuilder(vRes);
            }
            vStage = ILocalizer.Stage.encoding;
            for (int i = vCountMethods - 1; i >= 0; i--) { // Traitement en sortie
              vResult = vMethods.get(i).encodeResult(vResult, fCharSet);
            }
            vStage = ILocalizer.Stage.serializing;
            xAppendResult(vResult, 0, vResult.length());
          }
        }
      }
    } catch (Exception e) {
      // Failures are reported with the last stage reached, e.g. visiting if a visitCommand call
      // threw.
      xTreatFailedCommand(vRawCommand, vCommand, vStage, e);
    }
    fCommandStackMethods.clear();
  }

  /**
   * Directives open or close a scope of method stack and params.
   */
  protected void xTreatDirective(IL10nCommand pCommand) throws IOException {
    if (fStackDirectives == null) fStackDirectives = new ArrayList<>();
    boolean vHasMethods = fCommandStackMethods.size() > 0;
    boolean vHasParams = pCommand.getCommandParams() != null;
    // A directive with methods or params opens a scope. An empty one closes the last scope, but
    // when no pair is saved it opens one without changes.
    if (vHasMethods || vHasParams || fStackDirectives.size() < 2) {
      fStackDirectives.add(fCurrentStackMethods);
      fStackDirectives.add(fCurrentParams);
      if (vHasMethods) {
        fCurrentStackMethods = new ArrayList<IL10nMethod>(fCommandStackMethods); // Création d'une nouvelle stack
        // The new stack may define other delimiters or another charset.
        xInitParser();
      }
      if (vHasParams) {
        fCurrentParams = new HashMap<String, Object>(fCurrentParams);
        fCurrentParams.putAll(pCommand.getCommandParams()); // On modifie la map courante...
      }
    } else {
      // Pairs are popped as params on top, then methods below them.
      int vSize = fStackDirectives.size() - 1;
      fCurrentParams = (Map<String, Object>) fStackDirectives.remove(vSize--); // la derniere valeur sera la stack principale (plus basse dans la stack)
      fCurrentStackMethods = (List<IL10nMethod>) fStackDirectives.remove(vSize);
      xInitParser();
    }
  }

  /**
   * Traitement des exceptions de décodage (reçoit un ILocalizer.Stage)
   */
  protected void xTreatFailedCommand(StringBuilder pRawCommand, IL10nCommand pCommand, ILocalizer.Stage pStage, Exception pExc) throws IOException {
    ILocalizer.ICommandErrorHandler vErrorHandler = fLocalizer.getCommandErrorHandler();
    if (vErrorHandler != null) {
      StringBuilder vBuf = new StringBuilder(pRawCommand.length() + 100);
      vErrorHandler.handleCommandError(fLocalizer, pRawCommand, pCommand, pStage, pExc, vBuf);
      if (vBuf.length() > 0) {
        try {
          List<IL10nMethod> vMethods = getCommandStackMethods();
          for (int i = vMethods.size() - 1; i >= 0; i--) { // Traitement en sortie
            vBuf = vMethods.get(i).encodeResult(vBuf, fCharSet);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        xAppendResult(vBuf, 0, vBuf.length());
      }
    }
    if ((fLocalizer.getThrowExceptionOnError() & pStage.getBit()) != 0) {
      IOException vExc;
      // Exceptions other than IOException are replaced by a generic IOException without a cause.
      if (pExc != null && pExc instanceof IOException) {
        vExc = (IOException) pExc;
      } else {
        vExc = new IOException("command failed...");
      }
      throw vExc;
    }
  }

  /**
   * For each setting, the first inline method in stack order that gives a non-null value wins;
   * defaults fill the rest.
   */
  protected void xInitParser() throws IOException {
    fStartIdentifier = null;
    fEndIdentifier = null;
    fStartIdentifierBytes = null;
    fEndIdentifierBytes = null;
    String vCharSet = null;
    fMethodIdentifier = 0;

    List<IL10nMethod> vMethods = getCurrentStackMethods();
    for (int i = 0; i < vMethods.size(); i++) {
      IL10nMethod vMethod = vMethods.get(i);
      if (vMethod instanceof IL10nMethodInline) {
        IL10nMethodInline vMethInline = (IL10nMethodInline) vMethod;
        if (fStartIdentifier == null) fStartIdentifier = vMethInline.overideStartIdentifier();
        if (fEndIdentifier == null) fEndIdentifier = vMethInline.overideEndIdentifier();
        if (fStartIdentifierBytes == null) fStartIdentifierBytes = vMethInline.overideStartIdentifierBytes();
        if (fEndIdentifierBytes == null) fEndIdentifierBytes = vMethInline.overideEndIdentifierBytes();
        if (vCharSet == null) vCharSet = vMethInline.overideCharset();
        if (fMethodIdentifier == 0) fMethodIdentifier = vMethInline.overideMethodIdentifier();
      }
    }
    if (fStartIdentifier == null) fStartIdentifier = IL10nMethodInline.START_IDENTIFIER;
    if (fEndIdentifier == null) fEndIdentifier = IL10nMethodInline.END_IDENTIFIER;
    if (fStartIdentifierBytes == null) fStartIdentifierBytes = IL10nMethodInline.START_IDENTIFIER_BYTES;
    if (fEndIdentifierBytes == null) fEndIdentifierBytes = IL10nMethodInline.END_IDENTIFIER_BYTES;
    if (fMethodIdentifier == 0) fMethodIdentifier = '@';
    if (vCharSet == null) vCharSet = "UTF-8";
    // The writer is flushed so text already written keeps the old charset before the switch.
    if (fCharSet != vCharSet) {
      /*
       * Flush avant changement car il se peut qu'à partir d'ici, on change le currentWriter
       */
      if (fInternalWriter != null) {
        fInternalWriter.flush();
        fInternalWriter = null;
      }
      fCharSet = vCharSet;
    }
  }

  /**
   * Char output prefers fResultAppendable, else the charset writer over the output stream.
   */
  protected void xAppendResult(char pCh) throws IOException {
    if (fResultAppendable != null) fResultAppendable.append(pCh);
    else if (fResultOutputStream != null) xGetOrCreateInternalWriter().write(pCh);
  }

  protected void xAppendResult(CharSequence pChars, int pStart, int pEnd) throws IOException {
    if (fResultAppendable != null) fResultAppendable.append(pChars, pStart, pEnd);
    else if (fResultOutputStream != null) xGetOrCreateInternalWriter().append(pChars, pStart, pEnd);
  }

  /**
   * pEnd is an exclusive end index, so the length passed to write is pEnd - pStart.
   */
  protected void xAppendResult(char[] pChars, int pStart, int pEnd) throws IOException {
    if (fResultAppendable != null) {
      if (fResultAppendable instanceof Writer) {
        ((Writer) fResultAppendable).write(pChars, pStart, pEnd - pStart);
      } else {
        for (int i = pStart; i < pEnd; i++) {
          fResultAppendable.append(pChars[i]);
        }
      }
    } else if (fResultOutputStream != null) {
      xGetOrCreateInternalWriter().write(pChars, pStart, pEnd - pStart);
    }
  }

  protected void xAppendResult(byte pByte) throws IOException {
    if (fResultOutputStream != null) {
      // Flushing first keeps earlier writer output ahead of the raw byte in the stream.
      if (fInternalWriter != null) fInternalWriter.flush();
      fResultOutputStream.write(pByte);
    } else if (fResultAppendable != null) {
      // Byte-mode pass-through needs a byte output; a char-only result is refused.
      throw new IOException("Localizer with source as bytes and result as characters stream is not implemented.");
    }
  }

  protected void xAppendResult(byte[] pBytes, int pStart, int pEnd) throws IOException {
    if (fResultOutputStream != null) {
      if (fInternalWriter != null) fInternalWriter.flush();
      fResultOutputStream.write(pBytes, pStart, pEnd - pStart);
    } else if (fResultAppendable != null) {
      throw new IOException("Localizer with source as bytes and result as characters stream is not implemented.");
    }
  }

  protected CharBuffer xDecodeBytes(ByteArrayOutputStream pBytesCommand) throws IOException {
    // Charset.decode replaces malformed input with the charset's replacement instead of throwing.
    ByteBuffer vBufIn = ByteBuffer.wrap(pBytesCommand.toByteArray());
    return Charset.forName(fCharSet).decode(vBufIn);
  }
}
