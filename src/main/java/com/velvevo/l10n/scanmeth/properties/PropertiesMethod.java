package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;
import com.velvevo.l10n.core.L10nUtils;

import java.io.IOException;

public class PropertiesMethod implements IL10nMethod {

  public static StringBuilder decodeText(StringBuilder pText) throws IOException {
    // Without any backslash the caller's own builder is returned, not a copy.
    if(pText.indexOf("\\") < 0) {
      return pText;
    }
    StringBuilder vResult = new StringBuilder(pText.length());
    char vC;
    for(int i = 0, l = pText.length(); i < l; i++) {
      if((vC = pText.charAt(i)) == '\\') {
        // A lone backslash at the very end is dropped and decoding stops there.
        if(i + 1 == l) {
          return vResult;
        }
        vC = pText.charAt(++i);
        switch(vC) {
          case 't' :
            vResult.append('\t');
            break;
          case 'n' :
            vResult.append('\n');
            break;
          case 'r' :
            vResult.append('\r');
            break;
          case 'f' :
            vResult.append('\f');
            break;
          case 'u' :
            // With 'u' at i, the four hex digits occupy i+1 to i+4, so i+4 must be below l.
            if(i + 4 >= l) {
              throw new IOException("Premature end of string for decoding \\uXXXX.");
            }
            char vHex1 = pText.charAt(++i);
            char vHex2 = pText.charAt(++i);
            char vHex3 = pText.charAt(++i);
            char vChar = (char)L10nUtils.decodeHexa(vHex1, vHex2, vHex3, pText.charAt(++i));
            vResult.append(vChar);
            break;
          // Any other escaped char stands for itself: "\=" gives '=', "\q" gives 'q', and a
          // doubled backslash gives one.
          default :
            vResult.append(vC);
        }
      } else {
        vResult.append(vC);
      }
    }
    return vResult;
  }

  public static StringBuilder encodeResult(StringBuilder pText, boolean pIsKey, boolean pIsUtf8) throws IOException {
    StringBuilder vResult = new StringBuilder((int)(pText.length() * 1.2));
    for(int i = 0, l = pText.length(); i < l; i++) {
      char vC = pText.charAt(i);
      // Besides the backslash, only chars up to '=' or from 127 up can need escaping. All others
      // are copied straight through.
      if(vC <= '=' || vC >= 127) {
        switch(vC) {
          case ' ' :
            // Inside a value only a leading space is escaped, so it survives reading. In a key
            // every space is escaped, since a space ends a key.
            if(i == 0 || pIsKey) {
              vResult.append('\\');
            }
            vResult.append(' ');
            break;
          case '\r' :
            vResult.append('\\');
            vResult.append('r');
            break;
          case '\n' :
            vResult.append('\\');
            vResult.append('n');
            break;
          case '\t' :
            vResult.append('\\');
            vResult.append('t');
            break;
          case '\f' :
            vResult.append('\\');
            vResult.append('f');
            break;
          default :
            if(vC < ' ' || (!pIsUtf8 && vC > '~')) {
              vResult.append('\\');
              vResult.append('u');
              L10nUtils.encodeHexa4Chars(vC,vResult);
            } else {
              vResult.append(vC);
            }
            break;
          case '#' :
          case '=' :
          case ':' :
          case '!' :
            vResult.append('\\');
            vResult.append(vC);
            break;
        }
      } else if(vC == '\\') {
        vResult.append('\\');
        vResult.append('\\');
      } else {
        vResult.append(vC);
      }
    }
    return vResult;
  }

  /**
   * fCode is returned by getCode. fIsUtf8 decides whether encodeResult writes chars from 127 up
   * raw.
   */
  protected String fCode;
  protected boolean fIsUtf8 = false;

  public PropertiesMethod() {
    fCode = "properties";
  }

  public PropertiesMethod(String pCode) {
    this.fCode = pCode;
  }

  public PropertiesMethod(String pCode, boolean pIsUtf8) {
    this.fCode = pCode;
    this.fIsUtf8 = pIsUtf8;
  }

  @Override
  public String getCode() {
    return fCode;
  }

  @Override
  public StringBuilder decodeText(StringBuilder pText, String pInputCharset) throws IOException {
    return decodeText(pText);
  }

  @Override
  public IL10nCommand visitCommand(IL10nCommand pCommand) throws IOException {
    return pCommand;
  }

  @Override
  public StringBuilder encodeResult(StringBuilder pText, String pOutputCharset) throws IOException {
    // With pIsKey false, only a leading space of the value is escaped.
    return encodeResult(pText, false, fIsUtf8);
  }

}
