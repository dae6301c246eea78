package eu.velvevo.transform.flash.parser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * En-tête d'un fichier Flash (SWF ou FLV).
 */
public abstract class FlashHeader {

  /**
   * @param pStart le début du fichier.
   * @param pNext la suite du fichier (après pStart), lue si l'en-tête en a besoin.
   * @return l'en-tête, ou null si le format n'est ni SWF ni FLV.
   */
  public static FlashHeader buildHeader(byte[] pStart, InputStream pNext) throws Exception {
    // Fewer than three bytes cannot hold a signature, so null is returned without reading pNext.
    if(pStart.length < 3)
      return null;
    String vSignature = new String(pStart, 0, 3, "ISO-8859-1");
    // pStart is replayed ahead of pNext, so each parser reads from the start of the file,
    // signature included.
    DataInputStream vIn = new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(pStart), pNext));
    if(vSignature.equals("FWS") || vSignature.equals("CWS") || vSignature.equals("ZWS"))
      return new SwfHeader(vIn);
    if(vSignature.equals("FLV"))
      return new FlvHeader(vIn);
    return null;
  }

}
