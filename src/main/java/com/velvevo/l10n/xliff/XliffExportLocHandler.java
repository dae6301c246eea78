package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nCommand;

import java.io.IOException;

/**
 * Export XLIFF sans le paramètre "uri" : un élément file par uri de source, une trans-unit par clé (à défaut le texte
 * naturel).
 */
public class XliffExportLocHandler extends XliffCreatorLocHandler {

  public XliffExportLocHandler() {
    super();
  }

  @Override
  protected void xHandleCommand(IL10nCommand pCommand) throws IOException {
    String vNaturalText = pCommand.getNaturalText();
    // A command with no natural text produces no unit and does not need a uri source.
    if (vNaturalText == null) return;
    String vUriSource = pCommand.getLocalizer().getUriSource();
    // Units are grouped by uri source. A command without one therefore stops the export with an
    // IOException instead of being skipped.
    if (vUriSource == null) throw new IOException("UriSource required for Xliff Export.");
    String vKey = (String) pCommand.getParam("key");
    if (vKey == null) vKey = vNaturalText;
    // An empty key produces no unit, whether it was given or taken from the natural text.
    if (vKey.length() == 0) return;
    CharSequence vTarget = fDictionaryForTarget != null ? fDictionaryForTarget.getStaticLocalizedText(pCommand) : null;
    // A dictionary target takes precedence. The natural text is used only when the dictionary
    // gives none and fAddTargetAsSource is set.
    if (vTarget == null && fAddTargetAsSource) vTarget = vNaturalText;
    XliffCreator.File vFile = fXliffCreator.getFile(vUriSource);
    // The earlier unit is read before setTransUnit replaces it, so its source text can still be
    // quoted in the note.
    XliffCreator.TransUnit vPrevious = vFile != null ? vFile.getTransUnit(vKey) : null;
    String vNote = null;
    // Une même clé avec un autre texte : le dernier texte est gardé.
    if (fAddNoteForDuplicates && vPrevious != null && !vNaturalText.equals(vPrevious.fSource)) vNote = "La resname '" + vKey + "' existe déjà avec le texte : " + vPrevious.fSource;
    fXliffCreator.setTransUnit(vUriSource, vKey, vNaturalText, vTarget != null ? vTarget.toString() : null, vNote);
  }
}
