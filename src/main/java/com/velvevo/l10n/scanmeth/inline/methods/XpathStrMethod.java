/*
 * Converts an XPath string literal delimited by apostrophes, editing the given StringBuilder in
 * place. Decoding turns each doubled apostrophe into one, and encoding doubles every apostrophe.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Chaîne littérale XPath délimitée par des apostrophes (apostrophes doublées).
 */
public class XpathStrMethod extends MethodInlineBase {

  public XpathStrMethod() {
    super("xpathStr");
  }

  public XpathStrMethod(IL10nMethodInline pPrevious) {
    super("xpathStr", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    int vIdx = pCommand.indexOf("''");
    while(vIdx >= 0) {
      // Removes one apostrophe of the pair and searches after the one that stays: "it''s" becomes
      // "it's", and four apostrophes become two.
      pCommand.delete(vIdx++, vIdx);
      vIdx = pCommand.indexOf("''", vIdx);
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    int vIdx = pResult.indexOf("'");
    while(vIdx >= 0) {
      vIdx++;
      pResult.insert(vIdx, '\'');
      // Resuming two past the original skips the inserted apostrophe, so "it's" becomes "it''s"
      // without looping forever.
      vIdx = pResult.indexOf("'", vIdx + 1);
    }
    return pResult;
  }

}
