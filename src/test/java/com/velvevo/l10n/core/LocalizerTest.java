package com.velvevo.l10n.core;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.l10n.dictionaries.SimpleDictionary;
import com.velvevo.l10n.helpers.DefaultFormatProvider;
import com.velvevo.l10n.helpers.FormatProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The Localizer stream API with the default inline formats, on bytes and on chars (as HModelGenerator calls it).
 */
public class LocalizerTest {

  /**
   * Delimits commands in the default inline formats.
   */
  static final char C = '\ufffc';

  /**
   * Formats are chosen per source URI, as with "/a.xml", ".properties" and "/a.txt" below.
   */
  FormatProvider fFormats = DefaultFormatProvider.initDefaultInlineFormatsProvider(null);

  Localizer newLocalizer(String... pEntries) {
    SimpleDictionary vDic = new SimpleDictionary();
    // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < pEntries.length; i += 2) vDic.put(pEntries[i], pEntries[i + 1]);
    Localizer vLocalizer = new Localizer();
    vLocalizer.setDictionary(vDic);
    return vLocalizer;
  }

  @Test
  public void localizesBytes() throws Exception {
    Localizer vLocalizer = newLocalizer("Ouvrir", "Open <file>");
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    vLocalizer.initSource("/a.xml", fFormats.getFormatForUriSource("/a.xml"), null, vOut).parseStream(
        new ByteArrayInputStream(("<a t=\"" + C + "Ouvrir" + C + "\">é</a>").getBytes(StandardCharsets.UTF_8)));
    // Ends the source before the output is checked.
    vLocalizer.sourceEnded();
    // The translation is escaped for an XML attribute; "é" passes through as UTF-8 bytes.
    assertEquals("<a t=\"Open &lt;file&gt;\">é</a>", vOut.toString(StandardCharsets.UTF_8));
  }

  /** A second source opened while the first is still written gets its own scanner; closing a writer ends its source. */
  @Test
  public void localizesCharsThroughNestedWriters() throws Exception {
    Localizer vLocalizer = newLocalizer("Ouvrir", "Open <file>");
    StringWriter vOuter = new StringWriter(), vInner = new StringWriter();
    Writer vW1 = vLocalizer.initSource("packdesc.xml", fFormats.getFormatForUriSource("packdesc.xml"), null, vOuter).wrapLocalizerAsWriter();
    // The command is cut mid-word; "rir" completes it after the other source.
    vW1.write("<p t=\"" + C + "Ouv");
    Writer vW2 = vLocalizer.initSource("mf.properties", fFormats.getFormatForUriSource("mf.properties"), null, vInner).wrapLocalizerAsWriter();
    vW2.write("name=" + C + "Ouvrir" + C + "\n");
    vW2.close();
    vW1.write("rir" + C + "\"/>");
    vW1.close();
    assertEquals("<p t=\"Open &lt;file&gt;\"/>", vOuter.toString());
    assertEquals("name=Open <file>\n", vInner.toString());
  }

  /** A directive pushes params for the next commands, an empty command pops them; "@step:methods" applies the current step's methods. */
  @Test
  public void directivesAndSteps() throws Exception {
    Localizer vLocalizer = newLocalizer("k1", "Un", "Deux", "{Two}");
    vLocalizer.setProperty("step", "b");
    StringBuilder vOut = new StringBuilder();
    vLocalizer.initSource("/a.txt", fFormats.getFormatForUriSource("/a.txt"), null, vOut).parseStream(
        new StringReader(C + "?key=k1" + C + "[" + C + "x" + C + "]" + C + C + "[" + C + "Deux" + C + "]" + C + "@a:xpathStr@b:xslAtt;Deux" + C));
    vLocalizer.sourceEnded();
    assertEquals("[Un][{Two}]{{Two}}", vOut.toString());
  }

  /** Closing a directive nested in a methods-only one restores the params from before both. */
  @Test
  public void nestedDirectivesRestoreTheirParams() throws Exception {
    Localizer vLocalizer = newLocalizer("k1", "Un", "y", "Why");
    StringBuilder vOut = new StringBuilder();
    vLocalizer.initSource("/a.txt", fFormats.getFormatForUriSource("/a.txt"), null, vOut).parseStream(
        new StringReader(C + "@xmlStr" + C + C + "?key=k1" + C + "[" + C + "x" + C + "]" + C + C + C + C + "[" + C + "y" + C + "]"));
    vLocalizer.sourceEnded();
    assertEquals("[Un][Why]", vOut.toString());
  }
}
