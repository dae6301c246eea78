/*
 * Fills an XliffCreator from localization commands and writes it out on close or on request. A
 * command with a uri param becomes a trans-unit in the file for that uri, inside a group named
 * after the localizer's source URI. Without that param, it goes directly under the file named by
 * the source URI. Units whose key is already used in the file are not added again; when the
 * matching flag is set, a note on the group records each one.
 */
package com.velvevo.l10n.xliff;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.ILocalizer;

import java.io.IOException;
import java.util.regex.Pattern;

import org.xml.sax.ContentHandler;

public class XliffCreatorLocHandler extends XliffExportBase {
  protected XliffCreator fXliffCreator = new XliffCreator();
  /**
   * Matched with find, so a match anywhere in the URI excludes it.
   */
  protected Pattern fXliffExportExcludeUriRegexp = null;

  public XliffCreatorLocHandler() {
    super();
  }
  
  public XliffCreatorLocHandler(Pattern pXliffExportExcludeUriRegexp) {
    super();
    fXliffExportExcludeUriRegexp = pXliffExportExcludeUriRegexp;
  }

  public XliffCreatorLocHandler(ILocalizer.ILocalizerHandler pSubLocalizerHandler, ILocalizer.ICommandErrorHandler pSubCommandErrorHandler) {
    super(pSubLocalizerHandler, pSubCommandErrorHandler);
  }

  @Override
  protected void xHandleCommand(IL10nCommand pCommand) throws IOException {
    // Commands without natural text are skipped before the source URI is required. The key falls
    // back to the natural text, and an empty key is skipped.
    String vNaturalText = pCommand.getNaturalText();
    if (vNaturalText == null) return;
    String vUri = (String)pCommand.getParam("uri");
    String vUriSource = pCommand.getLocalizer().getUriSource();
    if (vUriSource == null) throw new IOException("UriSource required for Xliff Export.");
    String vKey = (String)pCommand.getParam("key");
    if (vKey == null) vKey = vNaturalText;
    if (vKey == null || vKey.length() == 0) return;

    String vTarget = null;
    // The dictionary is tried first, and the natural text is used only when that lookup gives null
    // and the flag is set; otherwise the target stays null and no target element is written.
    if (fDictionaryForTarget != null || fAddTargetAsSource) {
      CharSequence vText = null;
      if (fDictionaryForTarget != null) vText = fDictionaryForTarget.getStaticLocalizedText(pCommand); 
      if (vText == null && fAddTargetAsSource) vText = vNaturalText;
      if (vText != null) vTarget = vText.toString();
    }
    XliffCreator.TransUnit vTransUnit = null;
    if (vUri != null) {
      if (fXliffExportExcludeUriRegexp != null && fXliffExportExcludeUriRegexp.matcher(vUri).find()) {
        return;
      }
      XliffCreator.File vFile = fXliffCreator.getOrCreateFile(vUri);
      XliffCreator.Group vGroup = vFile.getOrCreateIndexedGroup(vUriSource); 
      vTransUnit = vGroup.setTransUnit(vKey, vNaturalText, vTarget);
      // Units are indexed per file: a key already used elsewhere in the file is not added to this group.
      if (vTransUnit.getParent() != vGroup) {
        if (fAddNoteForDuplicates) {
          if (vTransUnit.getParent().getClass() == XliffCreator.Group.class) {
            vGroup.appendNote("La resname '" + vKey + "' existe déjà dans le group : " + ((XliffCreator.Group)vTransUnit.getParent()).getResName());
          } else vGroup.appendNote("La resname '" + vKey + "' existe déjà dans ce file.");            
        }
        // Nulled so that a unit owned by another parent gets no syntax note from this command.
        vTransUnit = null;
      }
    } else {
      // Without a uri param, the exclusion is tested against the source URI instead.
      if (fXliffExportExcludeUriRegexp != null && fXliffExportExcludeUriRegexp.matcher(vUriSource).find()) return;
      XliffCreator.File vFile = fXliffCreator.getOrCreateFile(vUriSource);
      vTransUnit = vFile.setTransUnit(vKey, vNaturalText, vTarget);
    }
    if (vTransUnit != null && fAddNoteForSyntax) {
      String vSyntax = (String)pCommand.getParam("syntax");
      String vType = (String)pCommand.getParam("type");
      // A note is added when either syntax or type is non-empty; if both are non-null, it names
      // both.
      if ((vSyntax != null && vSyntax.length() > 0) || (vType != null && vType.length() > 0)) {
        if (vSyntax != null && vType != null) vTransUnit.appendNote("ATTENTION, syntaxe à respecter : " + vSyntax + " par dessus la syntaxe " + vType);
        else if (vSyntax != null) vTransUnit.appendNote("ATTENTION, syntaxe à respecter : " + vSyntax);
        else vTransUnit.appendNote("ATTENTION, syntaxe à respecter : " + vType);
      }
    }    
  }

  public boolean isXliffFilled() {
    return fXliffCreator.countFiles() > 0;
  }
  
  public void close() throws Exception {
    // Writes the whole tree to the output handler held by the base class.
    fXliffCreator.export(fXliffOutput);
  }
  
  public void export(ContentHandler pSaxHanlder) throws Exception {
    fXliffCreator.export(pSaxHanlder);
  }
  
  @Override
  public void setDataType(String pDataType) {
    super.setDataType(pDataType);
    fXliffCreator.setDefaultDataType(pDataType);
  }

  @Override
  public void setSourceLanguage(String pSourceLanguage) {
    super.setSourceLanguage(pSourceLanguage);
    fXliffCreator.setDefaultSourceLang(pSourceLanguage);
  }

  @Override
  public void setTargetLanguage(String pTargetLanguage) {
    super.setTargetLanguage(pTargetLanguage);
    fXliffCreator.setDefaultTargetLang(pTargetLanguage);
  }
  
}
