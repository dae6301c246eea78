/*
 * Base of the inline methods. The decode, visit and encode steps each pass through an optional
 * previous method, so methods nest. defaultParseCommand turns a command body into a Command with
 * URI-decoded parameters and natural text. Subclasses supply only the two conversions,
 * xDecodeCommand and xEncodeResult.
 */
package com.velvevo.l10n.scanmeth.inline;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;
import com.velvevo.l10n.core.Command;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;

/**
 * Base des méthodes inline. Une méthode "previous" s'applique avant celle-ci au décodage et après elle à l'encodage.
 * Les identifiants et le charset ne sont pas surchargés (défauts du scanner).
 */
public abstract class MethodInlineBase implements IL10nMethodInline {

  protected String fCode;
  protected IL10nMethodInline fPrevious;

  public MethodInlineBase(String pCode) {
    this(pCode, null);
  }

  public MethodInlineBase(String pCode, IL10nMethodInline pPrevious) {
    fCode = pCode;
    fPrevious = pPrevious;
  }

  /**
   * Corps d'une commande : <code>?nom=valeur&amp;nom2=valeur2;texte</code> (noms et valeurs encodés comme dans une URI),
   * ou le texte seul, précédé au besoin de ';'. Sans texte, la commande est une directive ; vide, elle dépile la
   * dernière directive.
   */
  public static IL10nCommand defaultParseCommand(StringBuilder pText, ILocalizer pLocalizer) throws IOException {
    Command vCommand = new Command(pLocalizer);
    int vLen = pText.length();
    int vStart = 0;
    // Params are read only when the body opens with the directive identifier. The text starts at
    // the first text identifier; with no text identifier, the body has no text.
    if (vLen > 0 && pText.charAt(0) == DIRECTIVES_IDENTIFIER) {
      int vEnd = pText.indexOf(String.valueOf(TEXT_IDENTIFIER));
      if (vEnd < 0) vEnd = vLen;
      StringBuilder vBuf = new StringBuilder();
      // Trace of ?a=1&b;Hello: vEnd is 6, and the first pair gives a=1. The second pair has no '='
      // and gives b with an empty value. The text after ';' is Hello.
      for (int vOffset = 1; vOffset < vEnd; ) {
        int vNext = pText.indexOf("&", vOffset);
        if (vNext < 0 || vNext > vEnd) vNext = vEnd;
        int vEq = pText.indexOf("=", vOffset);
        // An '=' beyond the next '&' belongs to a later pair, so this pair has no value.
        if (vEq < 0 || vEq > vNext) vEq = vNext;
        // Pairs with an empty name, as in && or &=x, are skipped.
        if (vEq > vOffset) {
          String vName = L10nUtils.decodeURI(pText, vOffset, vEq, vBuf).toString();
          vCommand.putParam(vName, vEq < vNext ? L10nUtils.decodeURI(pText, vEq + 1, vNext, vBuf).toString() : "");
        }
        vOffset = vNext + 1;
      }
      vStart = vEnd;
    }
    if (vStart < vLen) {
      // Only one leading text identifier is dropped; e.g. ;;x gives ;x, and ; alone gives an
      // empty, non-null text.
      if (pText.charAt(vStart) == TEXT_IDENTIFIER) vStart++;
      vCommand.setNaturalText(pText.substring(vStart));
    }
    return vCommand;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public StringBuilder decodeText(StringBuilder pNaturalText, String pDetails) throws IOException {
    // The previous method decodes first; e.g. A with previous B decodes as A(B(text)) and encodes
    // as B(A(text)), so encoding reverses the order of decoding.
    return xDecodeCommand(fPrevious != null ? fPrevious.decodeText(pNaturalText, pDetails) : pNaturalText, pDetails);
  }

  @Override
  public IL10nCommand visitCommand(IL10nCommand pCmd) throws IOException {
    return fPrevious != null ? fPrevious.visitCommand(pCmd) : pCmd;
  }

  @Override
  public StringBuilder encodeResult(StringBuilder pNaturalText, String pDetails) throws IOException {
    StringBuilder vResult = xEncodeResult(pNaturalText, pDetails);
    return fPrevious != null ? fPrevious.encodeResult(vResult, pDetails) : vResult;
  }

  protected abstract StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException;

  protected abstract StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException;

  @Override
  public char[] overideStartIdentifier() {
    return null;
  }

  @Override
  public byte[] overideStartIdentifierBytes() {
    return null;
  }

  @Override
  public char[] overideEndIdentifier() {
    return null;
  }

  @Override
  public byte[] overideEndIdentifierBytes() {
    return null;
  }

  @Override
  public char overideMethodIdentifier() {
    return IDENTIFIER_NO_OVERIDE;
  }

  @Override
  public String overideCharset() {
    return null;
  }

  @Override
  public IL10nCommand overideParseCommand(StringBuilder pText, ILocalizer pLocalizer) throws IOException {
    return null;
  }
}
