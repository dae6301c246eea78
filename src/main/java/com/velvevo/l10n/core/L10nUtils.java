/*
 * Static helpers for localization: an output buffer that spills to a temporary file, template
 * formatting driven by command parameters, joining method codes, percent-decoding with UTF-8
 * reassembly, and hex conversion. formatString reads the "type" and var0..var9 parameters through
 * IL10nCommand.getParam, so values can come from the command or from the scanner's current
 * parameters. decodeURI builds on decodeHexa, and main exercises TmpBuffer.
 */
package com.velvevo.l10n.core;

import com.velvevo.l10n.IL10nCommand;
import com.velvevo.l10n.IL10nMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.MessageFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public class L10nUtils {
  public static final String CHARSET_UTF8 = "UTF-8"; 
  public static final String CHARSET_ISO88591 = "ISO-8859-1"; 
  /**
   * Output stream that fills an in-memory array first and writes every later byte to a temporary
   * file. getSize is the sum of both parts, and the content is read back with getInputStream or
   * writeIn. When enabled, the CRC covers every byte written, whichever part it lands in.
   */
  static public class TmpBuffer extends OutputStream {
    protected byte[] fFirstBuf;
    protected int fLenFirstBuf = 0;
    protected int fTmpFileSize = 0;
    protected File fTmpFile;
    protected OutputStream fTmpOutput;
    protected boolean fTmpFileUsed = false;
    protected CRC32 fCrc = null;

    public TmpBuffer() {
      this(8192);
    }
    
    public TmpBuffer(int pMemoryBufferSzie) {
      // The memory part is never smaller than 512 bytes, whatever size is requested.
      fFirstBuf = new byte[Math.max(pMemoryBufferSzie,512)];
    }
    
    public TmpBuffer(int pMemoryBufferSzie, boolean pComputeCrc) {
      this(pMemoryBufferSzie);
      computeCrc(pComputeCrc);
    }
    
    /**
     * The given file becomes the spill target, so xCreateTmpOutput neither creates one nor marks
     * it deleteOnExit. reset still deletes it.
     */
    public TmpBuffer(int pMemoryBufferSzie, File pTmpFile) {
      this(pMemoryBufferSzie);
      fTmpFile = pTmpFile;
    }
    
    public int getSize() {
      return fLenFirstBuf + fTmpFileSize;
    }
    
    public InputStream getInputStream() throws IOException {
      // Closing flushes the buffered file stream so the file holds every spilled byte before it is
      // read. The memory bytes come out first, then the file.
      close();
      InputStream vInputS = new ByteArrayInputStream(fFirstBuf, 0, fLenFirstBuf);
      if (fTmpFileUsed) {
        vInputS = new SequenceInputStream(vInputS, new BufferedInputStream(new FileInputStream(fTmpFile)));
      } 
      return vInputS;
    }
    
    public void computeCrc(boolean pCompute) {
      if (pCompute)
        fCrc = new CRC32();
      else
        fCrc = null;
    }
    
    public long getCrcValue() {
      // CRC must have been enabled through computeCrc(true) or the constructor; while fCrc is null
      // this call throws NullPointerException.
      return fCrc.getValue();
    }
    
    public void writeIn(OutputStream pOut) throws IOException {
      pOut.write(fFirstBuf, 0, fLenFirstBuf);
      // Y a t'il un fichier physique ?
      if (fTmpFileUsed) {
        if (fTmpOutput != null) {
          fTmpOutput.close();
        }
        // Ecriture de ce fichier physique dans le flux de sortie.
        FileInputStream vIn = new FileInputStream(fTmpFile);
        try {
          byte[] vTmp = new byte[4096];
          // vOffset starts at 0, so the first pass writes nothing and only reads. The loop then
          // copies each chunk until read returns -1.
          for (int vOffset = 0; vOffset >= 0; vOffset = vIn.read(vTmp)) {
            if (vOffset > 0) {
              pOut.write(vTmp, 0, vOffset);
            }
          }
        } finally {
          vIn.close();
        }
      }
    }
    
    @Override
    public void write(int pB) throws IOException {
      if (fCrc != null)
        fCrc.update(pB);
      // Bytes go to memory while there is room; once the array is full, every further byte goes to
      // the file.
      if (fLenFirstBuf < fFirstBuf.length) {
        fFirstBuf[fLenFirstBuf++] = (byte) pB;
      } else {
        if (fTmpOutput == null) {
          xCreateTmpOutput();
        }
        fTmpFileSize++;
        fTmpOutput.write(pB);
      }
    }

    @Override
    public void write(byte pB[], int pOff, int pLen) throws IOException {
      if (fCrc != null)
        fCrc.update(pB, pOff, pLen);
      if (fLenFirstBuf < fFirstBuf.length) {
        // A write that straddles the boundary is split. With 512 bytes of capacity, 500 used and a
        // 20-byte write, 12 bytes are copied to memory and the remaining 8 go to the file,
        // starting at pOff+12.
        int vLen = Math.min(pLen, fFirstBuf.length - fLenFirstBuf);
        System.arraycopy(pB, pOff, fFirstBuf, fLenFirstBuf, vLen);
        fLenFirstBuf += vLen;
        if (pLen == vLen)
          return;
        pLen -= vLen;
        pOff += vLen;
      }
      if (fTmpOutput == null) {
        xCreateTmpOutput();
      }
      // fTmpFileSize counts only the bytes sent to the file, which keeps getSize equal to the
      // total written.
      fTmpFileSize += pLen;
      fTmpOutput.write(pB, pOff, pLen);
      
    }

    @Override
    public void close() throws IOException {
      if (fTmpOutput != null) {
        fTmpOutput.close();
        fTmpOutput = null;
      }
    }

    public void reset() throws IOException {
      close();
      // Counters and the spill flag return to empty. The file is deleted and forgotten, so the
      // next overflow creates a new temporary file. The CRC restarts but stays enabled.
      fLenFirstBuf = 0;
      fTmpFileSize = 0;
      fTmpFileUsed = false;
      if (fTmpFile != null) {
        fTmpFile.delete();
        fTmpFile = null;
      }
      if (fCrc != null)
        fCrc.reset();
    }

    protected void xCreateTmpOutput() throws IOException, FileNotFoundException {
      // Without a given file, a temp file with prefix "buffMem" is created in the default temp
      // directory and deleted at JVM exit. A FileOutputStream opened on an existing file starts it
      // empty.
      if (fTmpFile == null) {
        fTmpFile = File.createTempFile("buffMem", "");
        fTmpFile.deleteOnExit();
      }
      fTmpOutput = new BufferedOutputStream(new FileOutputStream(fTmpFile));
      fTmpFileUsed = true;
    }
  }

  
  /**
   * Fabrique un texte à partir d'un modèle à formater et des informations contenues dans une commande de localisation.
   * 
   * @param pCommand
   *          une commande de localisation contenant la variable de configuration:
   *          <br><i>type (String)</i> : Type d'opération pour formater le texte.
   *          Si pas de variable, la string à formater est renvoyée telle quelle. Sinon, elle est considérée comme un modèle
   *          et sera remplie avec les variables var0 à var9 de la commande.
   *          <br> « MessageFormat » utilise la syntaxe de {@link MessageFormat}. 
   *          <br> « Formatter » utilise la syntaxe de {@link Formatter}, selon la locale.
   * @param pLocale la locale
   * @return le texte résultant
   */
  static public CharSequence formatString(IL10nCommand pCommand, CharSequence pStringToFormat, Locale pLocale) {
    // "type" is read through getParam, so it may come from the scanner's current parameters. No
    // type, or a type other than the two names below, returns the input unchanged.
    String vType = (String) pCommand.getParam("type");
    if (vType == null) {
      return pStringToFormat;
    } else {
      if (vType.equals("MessageFormat")) {
        // MessageFormat fills {0}..{9} from var0..var9; for example "{0} files" with var0=3 gives
        // "3 files".
        return new MessageFormat(pStringToFormat.toString(), pLocale).format(getDynamicVars(pCommand));
      } else if(vType.equals("Formatter")) {
        // Formatter writes into the StringBuilder, which is returned directly; "%d files" with
        // var0=3 gives "3 files" under the given locale.
        StringBuilder vStrBd = new StringBuilder();
        Formatter vFormatter = new Formatter(vStrBd);
        vFormatter.format(pLocale, pStringToFormat.toString(), getDynamicVars(pCommand));
        return vStrBd;
      } else
        return pStringToFormat;
    }
  }

  /**
   * Récupère les variables de formatage au sein d'un tableau.
   * 
   * <p>
   * Ces variables de formata sont spécifiés par des éléments de données dans la commande ayant le préfixe <code>var</code>.
   * 
   * @param pCommand la commande contenant les variables de formatage.
   * @return un tableau d'objet contenant ces variables.
   */
  static public Object[] getDynamicVars(IL10nCommand pCommand) {
    // var0 is always included, even when null. The array stops at the first null among var1..var9,
    // so values after a gap are ignored: var0="a", var1="b", var2 missing, var3="c" gives
    // {"a","b"}. The result holds at most ten values.
    Object value0 = pCommand.getParam("var0");
    Object value1 = pCommand.getParam("var1");
    if (value1 == null) {
      return new Object[] { value0 };
    } else {
      Object value2 = pCommand.getParam("var2");
      if (value2 == null) {
        return new Object[] { value0, value1 };
      } else {
        Object value3 = pCommand.getParam("var3");
        if (value3 == null) {
          return new Object[] { value0, value1, value2 };
        } else {
          Object value4 = pCommand.getParam("var4");
          if (value4 == null) {
            return new Object[] { value0, value1, value2, value3 };
          } else {
            Object value5 = pCommand.getParam("var5");
            if (value5 == null) {
              return new Object[] { value0, value1, value2, value3, value4 };
            } else {
              Object value6 = pCommand.getParam("var6");
              if (value6 == null) {
                return new Object[] { value0, value1, value2, value3, value4, value5 };
              } else {
                Object value7 = pCommand.getParam("var7");
                if (value7 == null) {
                  return new Object[] { value0, value1, value2, value3, value4, value5, value6 };
                } else {
                  Object value8 = pCommand.getParam("var8");
                  if (value8 == null) {
                    return new Object[] { value0, value1, value2, value3, value4, value5, value6, value7 };
                  } else {
                    Object value9 = pCommand.getParam("var9");
                    if (value9 == null) {
                      return new Object[] { value0, value1, value2, value3, value4, value5, value6, value7, value8 };
                    } else {
                      return new Object[] { value0, value1, value2, value3, value4, value5, value6, value7, value8, value9 };
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * @param pStatckMethods La pile de méthode contenant les méthodes de conversion.
   * @param pBuf une {@link StringBuilder} dans laquelle le résultat doit être écrit (un {@link StringBuilder} est créé si {@code null}).
   * @return pBuf le buffer contenant le résultat
   */
  static public StringBuilder serializeStackMethod(List<IL10nMethod> pStatckMethods, StringBuilder pBuf) {
    // Appends the codes joined by '.', after any content already in the buffer; methods coded "a"
    // and "b" give "a.b". An empty list leaves the buffer unchanged.
    if (pBuf == null)
      pBuf = new StringBuilder();
    for(int i = 0, l = pStatckMethods.size(); i < l; i++) {
      if (i > 0)
        pBuf.append('.');
      pBuf.append(pStatckMethods.get(i).getCode());    
    }
    return pBuf;
  }
  
  public static StringBuilder decodeURI(CharSequence pUri, int pOffset, int pOffsetEnd, StringBuilder pBuf) throws IOException {
    char c;
    int b;
    // Clears pBuf, then decodes pUri from pOffset up to but excluding pOffsetEnd. '+' becomes a
    // space, other plain characters are copied, and %XX escapes are reassembled as UTF-8. The lead
    // byte's range picks how many %XX continuation escapes are read. If too few follow, the lead
    // escape is dropped and scanning resumes after it. Bad hex digits raise IOException.
    pBuf.setLength (0);
    for(int i = pOffset;i < pOffsetEnd;) {
      c = pUri.charAt(i);
      // le premier octet d'un code sur 1 octet est assimilé à l'ASCII 
      if (c == '%' && pOffsetEnd>=i+3) {
        i++;
        b=decodeHexa (pUri.charAt (i++), pUri.charAt (i++));
        // Les octets suivants d'une séquence UTF-8 multi-octets doivent tous être encodés en %XX
        if (b < 128) {
          pBuf.append((char)b);
        } else if (b < 224) {
          if (pOffsetEnd>=i+3 && pUri.charAt (i)=='%') {
            i++;
            // Subtraction binds tighter than shift, so this is (b-192)<<6 plus the continuation
            // byte minus 128. %C3%A9: (195-192)<<6 = 192, plus 169-128 = 41, gives 233, 'é'.
            b=(b-192<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            pBuf.append((char)b);
          }
        } else if (b < 240) {
          if (pOffsetEnd>=i+6 && pUri.charAt (i)=='%'&& pUri.charAt (i+3)=='%') {
            i++;
            // Three bytes, six bits per continuation. %E2%82%AC: (226-224)<<6 = 128, plus 2 gives
            // 130; 130<<6 = 8320, plus 44 gives 8364, U+20AC.
            b=(b-224<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            pBuf.append((char)b);
          }
        } else if (b < 248) {
          if (pOffsetEnd>=i+9 && pUri.charAt (i)=='%'&& pUri.charAt (i+3)=='%'&& pUri.charAt (i+6)=='%')  {
            i++;
            b=(b-240<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            // Four-byte values can lie beyond the 16-bit range, so appendCodePoint writes a
            // surrogate pair. %F0%9F%98%80 gives 0x1F600.
            if (Character.isValidCodePoint(b))
              pBuf.appendCodePoint(b);
            else
              pBuf.append((char)b);
          }
        } else if (b < 252) {
          if (pOffsetEnd>=i+12 && pUri.charAt (i)=='%'&& pUri.charAt (i+3)=='%'&& pUri.charAt (i+6)=='%'&& pUri.charAt (i+9)=='%' ) {
            i++;
            b=(b-248<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            // Five- and six-byte forms go through the (char) cast, which keeps only the low 16
            // bits of the value.
            pBuf.append((char)b);
          }
        } else if (b < 254) {
          if (pOffsetEnd>=i+15 && pUri.charAt (i)=='%'&& pUri.charAt (i+3)=='%'&& pUri.charAt (i+6)=='%'&& pUri.charAt (i+9)=='%'&& pUri.charAt (i+12)=='%') {
            i++;
            b=(b-252<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            i++;
            b=(b<<6)+(decodeHexa (pUri.charAt (i++), pUri.charAt (i++))-128);
            pBuf.append((char)b);
          }
        }
      } else if (c == '+') {
        pBuf.append(' ');
        i++;
      } else {
        pBuf.append(c);
        i++;
      }
    }
    return pBuf;
  }
  
  public static boolean isHexaChar(char pChar1) throws IOException {
    // Shifts the character into 0..15 by stages: 'c' (99) gives 99-48 = 51, then 51-7 = 44, then
    // 44-32 = 12. Returns whether the shifted value falls in 0..15.
    int vDigit = (pChar1 - '0');
    if (vDigit > 9) {
      vDigit -= ('A' - '0' - 10);
      if (vDigit > 15) {
        vDigit -= ('a' - 'A');
      }
    }
    return (vDigit >= 0 && vDigit <= 15);
  }

  public static int decodeHexa(char pChar1) throws IOException {
    // Same staged mapping as isHexaChar, but it returns the digit and throws IOException when the
    // result is outside 0..15.
    int vDigit = (pChar1 - '0');
    if (vDigit > 9) {
      vDigit -= ('A' - '0' - 10);
      if (vDigit > 15) {
        vDigit -= ('a' - 'A');
      }
    }
    if (vDigit >= 0 && vDigit <= 15) {
      return vDigit;
    } else {
      throw new IOException("Not an hexadecimal character : " + pChar1);
    }
  }

  public static int decodeHexa(char pChar1, char pChar2) throws IOException {
    // High nibble first: 'A','9' gives (10<<4)+9 = 169.
    return (decodeHexa(pChar1) << 4) + decodeHexa(pChar2);
  }

  public static int decodeHexa(char pChar1, char pChar2, char pChar3, char pChar4) throws IOException {
    // Four digits, most significant first: "20AC" gives 0x20AC.
    return (decodeHexa(pChar1) << 12) + (decodeHexa(pChar2) << 8) + (decodeHexa(pChar3) << 4) + decodeHexa(pChar4);
  }

  public final static char[] HEXA_DIGIT = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

  public static char encodeHexa1char(int pValue) {
    // The mask keeps the index in 0..15 for any int, negative values included.
    return HEXA_DIGIT[pValue & 0x0f];
  }
  
  public static void encodeHexa4Chars(int vValue, Appendable pResult) throws IOException {
	  // Writes the low 16 bits as four uppercase digits, most significant first, so 0x20AC and
	  // 0x120AC both give "20AC".
	  pResult.append(encodeHexa1char(vValue >> 12));
	  pResult.append(encodeHexa1char(vValue >> 8));
	  pResult.append(encodeHexa1char(vValue >> 4));
	  pResult.append(encodeHexa1char(vValue & 0x0f));
  }
  
  public static void main(String[] args) {
    try {
      // The requested 10-byte size is raised to 512. The 88 bytes written stay in memory, and
      // writeIn copies them to the byte array before printing.
      TmpBuffer vBuf = new TmpBuffer(10, true);
      byte[] vIn = "0123456789\n0123456789\n0123456789\n0123456789\n0123456789\n0123456789\n0123456789\n0123456789\n".getBytes();
      vBuf.write(vIn, 0, vIn.length);
      ByteArrayOutputStream vOut = new ByteArrayOutputStream();
      vBuf.writeIn(vOut);
      System.out.println(new String(vOut.toByteArray()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
