/*
 * Decodes XML character and entity references in a command and escapes XML-special characters in a
 * result, editing the given StringBuilder in place. Decoding walks the buffer once and replaces
 * each reference with one character, then moves on, so the output of one replacement is never
 * decoded again. Encoding supports only UTF-8 output and throws for any other charset.
 */
package com.velvevo.l10n.scanmeth.inline.methods;

import com.velvevo.l10n.scanmeth.inline.IL10nMethodInline;
import com.velvevo.l10n.scanmeth.inline.MethodInlineBase;

import java.io.IOException;

/**
 * La valeur d'un attribut d'un élément XML.
 */
public class XmlStrMethod extends MethodInlineBase {

  public XmlStrMethod() {
    super("xmlStr");
  }

  public XmlStrMethod(IL10nMethodInline pPrevious) {
    super("xmlStr", pPrevious);
  }

  @Override
  protected StringBuilder xDecodeCommand(StringBuilder pCommand, String pInputCharset) throws IOException {
    // Because i moves past each replacement character, "&amp;lt;" decodes to "&lt;" and not to
    // '<'.
    for(int i = 0; i < pCommand.length(); i++) {
      if(pCommand.charAt(i) == '&') {
        int vEnd = pCommand.indexOf(";", i);
        // A '&' with no ';' anywhere after it rejects the whole string, e.g. "a & b".
        if(vEnd < 0) {
          throw new IOException("Xml string not well formed : " + pCommand);
        }
        // Only the first two to four characters after '&' are checked, so "&ltx;" still decodes as
        // '<' because the whole span up to ';' is replaced.
        int vIdx = i + 1;
        if(vIdx < vEnd) {
          char vC1 = pCommand.charAt(vIdx++);
          char vC2 = pCommand.charAt(vIdx++);
          if(vC1 == 'g' && vC2 == 't') {
            pCommand.replace(i, vEnd + 1, ">");
          } else if(vC1 == 'l' && vC2 == 't') {
            pCommand.replace(i, vEnd + 1, "<");
          } else if(vC1 == '#') {
            if(vC2 == 'x') {
              // Hex reference: the digits start after "&#x", so "&#x41;" parses "41" as 65. The
              // '&' becomes 'A' and the rest up to ';' is deleted. Non-numeric digits make
              // parseInt throw NumberFormatException.
              pCommand.setCharAt(i, (char)Integer.parseInt(pCommand.substring(i + 3, vEnd), 16));
              pCommand.delete(i + 1, vEnd + 1);
            } else {
              // Decimal reference: "&#65;" parses "65" and gives 'A'.
              pCommand.setCharAt(i, (char)Integer.parseInt(pCommand.substring(i + 2, vEnd)));
              pCommand.delete(i + 1, vEnd + 1);
            }
          } else if(vIdx < vEnd) {
            char vC3 = pCommand.charAt(vIdx++);
            if(vC1 == 'a' && vC2 == 'm' && vC3 == 'p') {
              pCommand.replace(i, vEnd + 1, "&");
            } else if(vIdx < vEnd) {
              char vC4 = pCommand.charAt(vIdx++);
              if(vC1 == 'q' && vC2 == 'u' && vC3 == 'o' && vC4 == 't') {
                pCommand.replace(i, vEnd + 1, "\"");
              } else if(vC1 == 'a' && vC2 == 'p' && vC3 == 'o' && vC4 == 's') {
                pCommand.replace(i, vEnd + 1, "'");
              } else {
                throw new IOException("Entity '" + pCommand.substring(i, vEnd + 1) + "' in Xml string is unknown : " + pCommand);
              }
            } else {
              throw new IOException("Entity '" + pCommand.substring(i, vEnd + 1) + "' in Xml string is unknown : " + pCommand);
            }
          } else {
            throw new IOException("Entity '" + pCommand.substring(i, vEnd + 1) + "' in Xml string is unknown : " + pCommand);
          }
        } else {
          // Reached for "&;", where nothing lies between '&' and ';'.
          throw new IOException("Entity '" + pCommand.substring(i, vEnd + 1) + "' in Xml string is unknown : " + pCommand);
        }
      }
    }
    return pCommand;
  }

  @Override
  protected StringBuilder xEncodeResult(StringBuilder pResult, String pOutputCharset) throws IOException {
    // Any outputCharset other than UTF-8 throws.
    if("UTF-8".equals(pOutputCharset)) {
      // Each replace grows the buffer, so i is advanced by the added length minus one, and the
      // loop's i++ resumes right after the entity. For example, '&' at 0 becomes "&amp;" and i
      // goes to 4, then 5, so its own '&' is never escaped again.
      for(int i = 0; i < pResult.length(); i++) {
        switch(pResult.charAt(i)) {
          case '<' :
            pResult.replace(i, i + 1, "&lt;");
            i += 3;
            break;
          case '>' :
            pResult.replace(i, i + 1, "&gt;");
            i += 3;
            break;
          case '&' :
            pResult.replace(i, i + 1, "&amp;");
            i += 4;
            break;
          case '\'' :
            pResult.replace(i, i + 1, "&apos;");
            i += 5;
            break;
          case '"' :
            pResult.replace(i, i + 1, "&quot;");
            i += 5;
            break;
        }
      }
      return pResult;
    }
    throw new IOException("xmlStr : encodeResult with outputCharset not UTF-8 is not implemented.");
  }

}
