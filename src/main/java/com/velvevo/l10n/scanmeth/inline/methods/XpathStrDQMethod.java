/*
 * Converts an XPath string literal delimited by double quotes, editing the given StringBuilder in
 * place. Decoding turns each doubled quote pair into one quote, and encoding doubles every quote.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * Chaîne littérale XPath délimitée par des guillemets (guillemets doublés).
 */
public class XpathStrDQMethod extends MethodInlineBase {

  public XpathStrDQMethod() {
    super("xpathStrDQ");
  }

  public XpathStrDQMethod(IL10nMethodInline pPrevious) {
    super("xpathStrDQ", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    int vIdx = pCommand.indexOf("\"\"");
    while(vIdx >= 0) {
      // delete(vIdx++, vIdx) removes only the char at the old index. The search resumes after the
      // surviving quote, so four quotes become two.
      pCommand.delete(vIdx++, vIdx);
      vIdx = pCommand.indexOf("\"\"", vIdx);
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    int vIdx = pResult.indexOf("\"");
    while(vIdx >= 0) {
      vIdx++;
      pResult.insert(vIdx, '"');
      // Searching from two past the original quote skips the inserted copy, so each quote is
      // doubled exactly once.
      vIdx = pResult.indexOf("\"", vIdx + 1);
    }
    return pResult;
  }

}
