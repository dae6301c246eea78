package eu.velvevo.transform.od.impl;

import com.velvevo.src.ISrcContent;

import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Réglages (settings.xml) d'une formule OpenDocument.
 */
public class FormulaSettings {

  /**
   * Groups 1 and 2 keep the opening and closing tags; only the text between them is replaced.
   */
  protected static final Pattern BASE_FONT_HEIGHT = Pattern.compile("(<config:config-item config:name=\"BaseFontHeight\"[^>]*>)[^<]*(</config:config-item>)");

  /**
   * @param pSettings le settings.xml d'origine (fermé ici).
   * @return une copie temporaire où la taille de police de base vaut pFontSize (points), à
   *         supprimer par removeSrc().
   */
  public static ISrcContent getFilteredContent(InputStream pSettings, String pFontSize) throws Exception {
    String vXml;
    try(InputStream vIn = pSettings) {
      vXml = new String(vIn.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher vMatcher = BASE_FONT_HEIGHT.matcher(vXml);
    if(!vMatcher.find())
      throw new IllegalStateException("BaseFontHeight not found in the formula settings.");
    // Integer.parseInt rejects values like "12.5". "$1" followed by digits still means group 1
    // since the pattern has only two groups: 12 gives "$112$2". Only the first match is replaced.
    vXml = vMatcher.replaceFirst("$1" + Integer.parseInt(pFontSize.trim()) + "$2");
    File vTmp = File.createTempFile("formulaSettings", ".xml");
    Files.writeString(vTmp.toPath(), vXml, StandardCharsets.UTF_8);
    return PathMiniFactory.newContentFromNormalizedPath(vTmp.toPath().toAbsolutePath().normalize());
  }

}
