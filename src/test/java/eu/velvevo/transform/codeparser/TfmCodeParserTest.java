/*
 * Runs the codeParser transform three ways through one TransformsUniverse. A Java file becomes
 * <code> XML with one <ln> per source line. An XML snippet given as the content parameter becomes
 * CodeMirror-style HTML with line numbers. The text that an XPath selects in a namespaced XML file
 * becomes the namespaced HTML form. Each run writes into a StringBuilder whose whole text must
 * equal the expected markup.
 */
package eu.velvevo.transform.codeparser;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.transform.TransformsUniverse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * codeParser through the transform service: source text to &lt;code&gt; lines and to the cmHtml forms.
 */
public class TfmCodeParserTest {

  @TempDir
  Path fDir;

  @Test
  void sourceToCodeLinesAndCmHtml() throws Exception {
    try(TransformsUniverse vTfms = new TransformsUniverse(fDir.resolve("data"))) {
      // The source has three lines and one tab. With maxLines=2 the third line is left out, and
      // replaceTabs=2 turns the tab into the two spaces seen before y. The block comment opened on
      // line one keeps colouring line two.
      File vSrc = Files.writeString(fDir.resolve("A.java"), "int a = 1; /* x\n\ty < 2 */ return \"s\";\nnull").toFile();
      StringBuilder vXml = new StringBuilder();
      vTfms.run("transform=codeParser&srcMimeType=text/x-java&replaceTabs=2&maxLines=2", vSrc, vXml);
      assertEquals("<code type=\"text/x-java\"><ln><keyword>int</keyword> a = <number>1</number>; <comment>/* x</comment></ln>"
          + "<ln><comment>  y &lt; 2 */</comment> <keyword>return</keyword> <string>\"s\"</string>;</ln></code>", vXml.toString());

      StringBuilder vHtml = new StringBuilder();
      // No source file is given here, so the text comes from the content parameter, and
      // cmHtmlLineNo puts a linenumber div before each line's pre.
      vTfms.run("transform=codeParser&srcMimeType=text/xml&outputFormat=cmHtmlLineNo&content=<a b='c'>d</a>", null, vHtml);
      assertEquals("<div class=\"CodeMirror-static cm-s-default\" data-lang=\"text/xml\"><div class=\"CodeMirror-code\"><div class=\"CodeMirror-line\">"
          + "<div class=\"CodeMirror-linenumber\">1</div><pre><span class=\"cm-tag\">&lt;a</span> <span class=\"cm-attribute\">b</span>=<span class=\"cm-string\">'c'</span>"
          + "<span class=\"cm-tag\">&gt;</span>d<span class=\"cm-tag\">&lt;/a</span><span class=\"cm-tag\">&gt;</span></pre></div></div></div>", vHtml.toString());

      StringBuilder vFromXPath = new StringBuilder();
      File vDoc = Files.writeString(fDir.resolve("doc.xml"), "<r xmlns='urn:x'><src>var f = true;</src></r>").toFile();
      // xpathNs binds the prefix x to the document's default namespace so that //x:src matches.
      // cmHtmlNs puts the XHTML namespace on the root div and shows no line numbers.
      vTfms.run("transform=codeParser&srcMimeType=text/javascript&outputFormat=cmHtmlNs&xpath=//x:src&xpathNs=xmlns:x='urn:x'", vDoc, vFromXPath);
      assertEquals("<div xmlns=\"http://www.w3.org/1999/xhtml\" class=\"CodeMirror-static cm-s-default\" data-lang=\"text/javascript\"><div class=\"CodeMirror-code\"><div class=\"CodeMirror-line\">"
          + "<pre><span class=\"cm-keyword\">var</span> f = <span class=\"cm-atom\">true</span>;</pre></div></div></div>", vFromXPath.toString());
    }
  }

}
