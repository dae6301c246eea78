/*
 * Recursive-descent JSON reader. parseValue resets the position, readValue picks a reader from the
 * next character, and the object and array readers call readValue for each member. The readers
 * raise their errors through error(), which adds the offset reached.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lit un texte JSON en objets Java : Map (ordre des clés conservé), List, String, Long (ou Double
 * pour un nombre décimal), Boolean et null.
 */
public class JsonParser {

  protected CharSequence fText;
  /**
   * Offset of the next character to read. Every reader advances it, so one instance parses one
   * text at a time.
   */
  protected int fPos;

  public Object parseValue(CharSequence pText) {
    fText = pText;
    fPos = 0;
    Object vResult = readValue();
    skipSpaces();
    // Rejects trailing text; for example, "1 2" fails here after 1 has been read.
    if(fPos < fText.length())
      throw error("Unexpected characters after the JSON value");
    return vResult;
  }

  protected Object readValue() {
    skipSpaces();
    if(fPos >= fText.length())
      throw error("Unexpected end of JSON");
    char vChar = fText.charAt(fPos);
    switch(vChar) {
    case '{':
      return readObject();
    case '[':
      return readArray();
    case '"':
      return readString();
    case 't':
      readWord("true");
      return Boolean.TRUE;
    case 'f':
      readWord("false");
      return Boolean.FALSE;
    case 'n':
      readWord("null");
      return null;
    // Any other first character goes to readNumber, which reports it as unexpected if it does not
    // start a number.
    default:
      return readNumber();
    }
  }

  protected Map<String, Object> readObject() {
    Map<String, Object> vResult = new LinkedHashMap<>();
    fPos++;
    skipSpaces();
    // A trailing comma fails later: after ',' the loop expects a quoted key, so {"a":1,} gives
    // "Key expected".
    if(peek() == '}') {
      fPos++;
      return vResult;
    }
    while(true) {
      skipSpaces();
      if(peek() != '"')
        throw error("Key expected");
      String vKey = readString();
      skipSpaces();
      expect(':');
      // A repeated key replaces the earlier value but keeps the first key's position in the map.
      vResult.put(vKey, readValue());
      skipSpaces();
      if(peek() == ',') {
        fPos++;
      } else {
        expect('}');
        return vResult;
      }
    }
  }

  protected List<Object> readArray() {
    List<Object> vResult = new ArrayList<>();
    fPos++;
    skipSpaces();
    if(peek() == ']') {
      fPos++;
      return vResult;
    }
    while(true) {
      // "[1,]" fails here, because readValue sends ']' to readNumber.
      vResult.add(readValue());
      skipSpaces();
      if(peek() == ',') {
        fPos++;
      } else {
        expect(']');
        return vResult;
      }
    }
  }

  protected String readString() {
    fPos++;
    StringBuilder vBuf = new StringBuilder();
    while(true) {
      if(fPos >= fText.length())
        throw error("Unterminated string");
      char vChar = fText.charAt(fPos++);
      if(vChar == '"')
        return vBuf.toString();
      if(vChar != '\\') {
        vBuf.append(vChar);
        continue;
      }
      if(fPos >= fText.length())
        throw error("Unterminated string");
      vChar = fText.charAt(fPos++);
      switch(vChar) {
      case 'n':
        vBuf.append('\n');
        break;
      case 'r':
        vBuf.append('\r');
        break;
      case 't':
        vBuf.append('\t');
        break;
      case 'b':
        vBuf.append('\b');
        break;
      case 'f':
        vBuf.append('\f');
        break;
      case 'u':
        if(fPos + 4 > fText.length())
          throw error("Bad unicode escape");
        vBuf.append((char) Integer.parseInt(fText.subSequence(fPos, fPos + 4).toString(), 16));
        fPos += 4;
        break;
      default:
        // Any other escape keeps the character itself, which covers \", \\ and \/.
        vBuf.append(vChar);
      }
    }
  }

  protected Object readNumber() {
    int vStart = fPos;
    boolean vDecimal = false;
    while(fPos < fText.length()) {
      char vChar = fText.charAt(fPos);
      // Accepts digits, signs, '.', 'e' and 'E' in any order, and the Java parser then checks the
      // form. For example, "1-2" ends as a "Bad number" error.
      if(vChar == '.' || vChar == 'e' || vChar == 'E') {
        vDecimal = true;
      } else if(!(vChar >= '0' && vChar <= '9') && vChar != '-' && vChar != '+') {
        break;
      }
      fPos++;
    }
    if(vStart == fPos)
      throw error("Unexpected character");
    String vNum = fText.subSequence(vStart, fPos).toString();
    try {
      // For example, "42" gives Long 42 and "1e3" gives Double 1000.0. An integer outside the long
      // range also ends as "Bad number".
      return vDecimal ? (Object) Double.valueOf(vNum) : (Object) Long.valueOf(vNum);
    } catch(NumberFormatException e) {
      throw error("Bad number '" + vNum + "'");
    }
  }

  protected void readWord(String pWord) {
    if(fPos + pWord.length() > fText.length() || !fText.subSequence(fPos, fPos + pWord.length()).toString().equals(pWord))
      throw error("Unexpected character");
    fPos += pWord.length();
  }

  protected void skipSpaces() {
    while(fPos < fText.length() && Character.isWhitespace(fText.charAt(fPos)))
      fPos++;
  }

  protected char peek() {
    // Returns 0 past the end, so expect at the end reports the missing character instead of
    // reading out of range.
    return fPos < fText.length() ? fText.charAt(fPos) : 0;
  }

  protected void expect(char pChar) {
    if(peek() != pChar)
      throw error("'" + pChar + "' expected");
    fPos++;
  }

  protected ScException error(String pMsg) {
    return new ScException(pMsg + " at offset " + fPos + " in JSON.");
  }

}
