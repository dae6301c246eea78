/*
 * Handles brace escaping in XSL attribute values, editing the given StringBuilder in place.
 * Decoding collapses "{{" and "}}" to single braces, and encoding doubles every '{' and '}'.
 * Opening braces are fully processed in one pass before closing braces.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * La valeur d'un attribut XSL (accolades doublées).
 */
public class XslAttMethod extends MethodInlineBase {

  public XslAttMethod() {
    super("xslAtt");
  }

  public XslAttMethod(IL10nMethodInline pPrevious) {
    super("xslAtt", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    int vIdx = pCommand.indexOf("{{");
    while(vIdx >= 0) {
      // delete(vIdx++, vIdx) removes one brace of the pair and resumes after the kept one, so
      // "{{x}}" becomes "{x}" after both passes.
      pCommand.delete(vIdx++, vIdx);
      vIdx = pCommand.indexOf("{{", vIdx);
    }
    vIdx = pCommand.indexOf("}}");
    while(vIdx >= 0) {
      pCommand.delete(vIdx++, vIdx);
      vIdx = pCommand.indexOf("}}", vIdx);
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    int vIdx = pResult.indexOf("{");
    while(vIdx >= 0) {
      vIdx++;
      // Inserting right after the brace and resuming past the inserted copy turns "{a}" into
      // "{{a}}" once both passes have run.
      pResult.insert(vIdx, '{');
      vIdx = pResult.indexOf("{", vIdx + 1);
    }
    vIdx = pResult.indexOf("}");
    while(vIdx >= 0) {
      vIdx++;
      pResult.insert(vIdx, '}');
      vIdx = pResult.indexOf("}", vIdx + 1);
    }
    return pResult;
  }

}
