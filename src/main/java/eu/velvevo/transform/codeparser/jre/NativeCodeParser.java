/*
 * Splits source text into lines and hands each line to an ICodeHandler as styled or unstyled
 * tokens. The mime type chooses one of two scanners: a C-like scanner for comments, strings,
 * numbers, keywords and atoms, or a markup scanner for tags, attributes, strings and comments. A
 * one-element state array is shared across the lines of one call, so a block comment or an open
 * tag continues on the next line. Each processed line gets a startLine and endLine pair, even when
 * it is empty.
 */
package eu.velvevo.transform.codeparser.jre;

import eu.velvevo.transform.codeparser.ICodeHandler;
import eu.velvevo.transform.codeparser.ICodeParser;

import java.net.URI;
import java.util.Set;

/**
 * Tokenizer écrit en Java, aux styles de CodeMirror : comment, string, number, keyword, atom pour
 * les langages de syntaxe C (Java, JavaScript, JSON, CSS...) ; tag, attribute, string, comment pour
 * XML et HTML. Les autres caractères restent sans style.
 */
public class NativeCodeParser implements ICodeParser {

  protected static final Set<String> JAVA_KEYWORDS = Set.of("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "var", "record");

  protected static final Set<String> JS_KEYWORDS = Set.of("break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do", "else", "export", "extends", "finally", "for", "function", "if", "import", "in", "instanceof", "let", "new", "return", "super", "switch", "this", "throw", "try", "typeof", "var", "void", "while", "with", "yield", "async", "await", "of");

  protected static final Set<String> ATOMS = Set.of("true", "false", "null", "undefined");

  @Override
  public void parseCode(String pCode, ICodeHandler pHandler, String pMime, String pOptions, URI pMode, long pMaxLines) throws Exception {
    String vMime = pMime != null ? pMime : "";
    // Markup is checked on the mime alone and wins over the keyword choice, so
    // application/xhtml+xml is scanned as markup.
    boolean vMarkup = vMime.contains("xml") || vMime.contains("html");
    // A mime containing java but not script takes the Java keywords; any other mime, including a
    // null one, takes the JavaScript keywords. For example, text/x-java gets JAVA_KEYWORDS and
    // application/javascript gets JS_KEYWORDS.
    Set<String> vKeywords = vMime.contains("java") && !vMime.contains("script") ? JAVA_KEYWORDS : JS_KEYWORDS;
    // The -1 limit keeps trailing empty strings, so a final newline yields an empty last line;
    // \r\n is tried first so it counts as a single break.
    String[] vLines = pCode.split("\r\n|\r|\n", -1);
    // État qui traverse les lignes : commentaire /* */ ou <!-- --> ouvert, ou intérieur d'une balise.
    int[] vState = {0};
    for(int i = 0; i < vLines.length && (pMaxLines < 0 || i < pMaxLines); i++) {
      pHandler.startLine();
      if(vMarkup)
        xParseMarkupLine(vLines[i], pHandler, vState);
      else
        xParseCLine(vLines[i], pHandler, vKeywords, vState);
      pHandler.endLine();
    }
  }

  protected static final int ST_COMMENT = 1, ST_IN_TAG = 2;

  /**
   * Plain characters are not emitted one by one: vPlain marks the start of a pending unstyled run,
   * flushed as one null-style token just before the next styled token or at the line end.
   */
  protected void xParseCLine(String pLine, ICodeHandler pHandler, Set<String> pKeywords, int[] pState) {
    int vPos = 0, vPlain = 0, vLen = pLine.length();
    while(vPos < vLen) {
      char vC = pLine.charAt(vPos);
      int vEnd = -1;
      String vStyle = null;
      if(pState[0] == ST_COMMENT || pLine.startsWith("/*", vPos)) {
        int vClose = pLine.indexOf("*/", pState[0] == ST_COMMENT ? vPos : vPos + 2);
        pState[0] = vClose < 0 ? ST_COMMENT : 0;
        vEnd = vClose < 0 ? vLen : vClose + 2;
        vStyle = "comment";
      } else if(pLine.startsWith("//", vPos)) {
        vEnd = vLen;
        vStyle = "comment";
      } else if(vC == '"' || vC == '\'' || vC == '`') {
        vEnd = endOfString(pLine, vPos, vC);
        vStyle = "string";
      } else if(Character.isDigit(vC)) {
        // Letters and dots are taken along with the digits, so 0x1F is one number token, while
        // 1.5e-3 gives 1.5e as a number, - as plain text and 3 as a number.
        vEnd = vPos;
        while(vEnd < vLen && (Character.isLetterOrDigit(pLine.charAt(vEnd)) || pLine.charAt(vEnd) == '.'))
          vEnd++;
        vStyle = "number";
      } else if(Character.isJavaIdentifierStart(vC)) {
        vEnd = vPos;
        while(vEnd < vLen && Character.isJavaIdentifierPart(pLine.charAt(vEnd)))
          vEnd++;
        String vWord = pLine.substring(vPos, vEnd);
        // An identifier that is neither keyword nor atom gets no style but is still skipped whole,
        // so the digit in a1 is never read as a number.
        vStyle = pKeywords.contains(vWord) ? "keyword" : ATOMS.contains(vWord) ? "atom" : null;
      }
      if(vStyle == null) {
        // Advancing by at least one character keeps the loop moving; the skipped characters stay
        // in the pending plain run.
        vPos = vEnd > vPos ? vEnd : vPos + 1;
        continue;
      }
      if(vPlain < vPos)
        pHandler.token(pLine.substring(vPlain, vPos), null);
      pHandler.token(pLine.substring(vPos, vEnd), vStyle);
      vPos = vPlain = vEnd;
    }
    if(vPlain < vLen)
      pHandler.token(pLine.substring(vPlain), null);
  }

  /**
   * Outside a tag, only comments and tag openings are styled, so text content stays plain. Inside
   * a tag, the closing > or />, quoted values and attribute names are styled.
   */
  protected void xParseMarkupLine(String pLine, ICodeHandler pHandler, int[] pState) {
    int vPos = 0, vPlain = 0, vLen = pLine.length();
    while(vPos < vLen) {
      char vC = pLine.charAt(vPos);
      int vEnd = -1;
      String vStyle = null;
      if(pState[0] == ST_COMMENT || pLine.startsWith("<!--", vPos)) {
        int vClose = pLine.indexOf("-->", pState[0] == ST_COMMENT ? vPos : vPos + 4);
        pState[0] = vClose < 0 ? ST_COMMENT : 0;
        vEnd = vClose < 0 ? vLen : vClose + 3;
        vStyle = "comment";
      } else if(pState[0] == ST_IN_TAG) {
        if(vC == '>' || pLine.startsWith("/>", vPos)) {
          vEnd = vC == '>' ? vPos + 1 : vPos + 2;
          vStyle = "tag";
          pState[0] = 0;
        } else if(vC == '"' || vC == '\'') {
          vEnd = endOfString(pLine, vPos, vC);
          vStyle = "string";
        } else if(!Character.isWhitespace(vC) && vC != '=') {
          vEnd = vPos;
          while(vEnd < vLen && !Character.isWhitespace(pLine.charAt(vEnd)) && "=>/\"'".indexOf(pLine.charAt(vEnd)) < 0)
            vEnd++;
          // A lone / not followed by > gives an empty name, so it stays unstyled and is skipped.
          vStyle = vEnd > vPos ? "attribute" : null;
        }
      } else if(vC == '<' && vPos + 1 < vLen && (Character.isLetter(pLine.charAt(vPos + 1)) || "/?!".indexOf(pLine.charAt(vPos + 1)) >= 0)) {
        vEnd = pLine.charAt(vPos + 1) == '/' ? vPos + 2 : vPos + 1;
        while(vEnd < vLen && !Character.isWhitespace(pLine.charAt(vEnd)) && "/>".indexOf(pLine.charAt(vEnd)) < 0)
          vEnd++;
        vStyle = "tag";
        // The tag state persists across lines until a > or /> is met.
        pState[0] = ST_IN_TAG;
      }
      if(vStyle == null) {
        vPos = vEnd > vPos ? vEnd : vPos + 1;
        continue;
      }
      if(vPlain < vPos)
        pHandler.token(pLine.substring(vPlain, vPos), null);
      pHandler.token(pLine.substring(vPos, vEnd), vStyle);
      vPos = vPlain = vEnd;
    }
    if(vPlain < vLen)
      pHandler.token(pLine.substring(vPlain), null);
  }

  /** Fin d'une chaîne ouverte par pQuote en pStart (le \ échappe), ou la fin de la ligne. */
  protected static int endOfString(String pLine, int pStart, char pQuote) {
    // A backslash skips the next character, so an escaped quote does not close the string; an
    // unclosed string runs to the end of the line.
    for(int i = pStart + 1; i < pLine.length(); i++) {
      char vC = pLine.charAt(i);
      if(vC == '\\')
        i++;
      else if(vC == pQuote)
        return i + 1;
    }
    return pLine.length();
  }

}
