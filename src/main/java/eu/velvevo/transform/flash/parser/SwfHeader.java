/*
 * Reads a SWF header from a stream positioned at its signature. Signature, version and file length
 * are read first; for FWS or CWS, the stage rectangle, frame rate and frame count follow, from a
 * zlib-inflated body in the CWS case. The rectangle is bit-packed, so readBits keeps leftover bits
 * in fBitBuf and fBitCount between calls. The frame rate and count are then read as whole bytes,
 * which drops the unused bits of the rectangle's last byte.
 */
package eu.velvevo.transform.flash.parser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * En-tête SWF : signature (FWS, CWS compressé zlib, ZWS compressé LZMA), version, taille de la
 * scène (en pixels), cadence et nombre d'images. Le contenu LZMA n'est pas lu : seules signature et
 * version sont alors données.
 */
public class SwfHeader extends FlashHeader {

  protected String fSignature;
  protected int fVersion;
  protected int fMinX, fMaxX, fMinY, fMaxY;
  protected float fFrameRate;
  protected int fNumberOfFrames;

  /** Bits restants de l'octet en cours de lecture du RECT. */
  protected int fBitBuf, fBitCount;

  public SwfHeader(DataInputStream pIn) throws IOException {
    byte[] vSig = new byte[3];
    pIn.readFully(vSig);
    fSignature = new String(vSig, "ISO-8859-1");
    fVersion = pIn.readUnsignedByte();
    pIn.readInt(); // longueur du fichier
    if(fSignature.equals("ZWS"))
      return;
    InputStream vBody = fSignature.equals("CWS") ? new InflaterInputStream(pIn) : pIn;
    // A 5-bit field width, shared by the four rectangle values, comes first.
    int vNBits = readBits(vBody, 5);
    // Values are in twips, twenty to a pixel, and integer division truncates: 5500 twips give 275
    // pixels.
    fMinX = readSignedBits(vBody, vNBits) / 20;
    fMaxX = readSignedBits(vBody, vNBits) / 20;
    fMinY = readSignedBits(vBody, vNBits) / 20;
    fMaxY = readSignedBits(vBody, vNBits) / 20;
    // The frame rate is 8.8 fixed point with the fraction byte first, so 0x80 then 0x18 gives 24 +
    // 128/256 = 24.5.
    int vRateFrac = readByte(vBody);
    fFrameRate = readByte(vBody) + vRateFrac / 256f;
    // The frame count is little-endian: bytes 0x2C then 0x01 give 44 + 256 = 300.
    fNumberOfFrames = readByte(vBody) | readByte(vBody) << 8;
  }

  protected static int readByte(InputStream pIn) throws IOException {
    int vByte = pIn.read();
    if(vByte < 0)
      throw new IOException("SWF header truncated.");
    return vByte;
  }

  protected int readBits(InputStream pIn, int pCount) throws IOException {
    int vValue = 0;
    for(int i = 0; i < pCount; i++) {
      if(fBitCount == 0) {
        fBitBuf = readByte(pIn);
        fBitCount = 8;
      }
      // Bits are taken from the most significant end of each byte, with fBitCount counting down
      // from 8.
      vValue = (vValue << 1) | ((fBitBuf >> --fBitCount) & 1);
    }
    return vValue;
  }

  protected int readSignedBits(InputStream pIn, int pCount) throws IOException {
    int vValue = readBits(pIn, pCount);
    // Shifting left and then arithmetically right copies the top bit of the pCount-bit value, so
    // with 5 bits 0b11111 gives -1 and 0b01111 gives 15.
    return pCount > 0 ? vValue << (32 - pCount) >> (32 - pCount) : 0;
  }

  public String getSignature() {
    return fSignature;
  }

  public int getVersion() {
    return fVersion;
  }

  public float getFrameRate() {
    return fFrameRate;
  }

  public int getNumberOfFrames() {
    return fNumberOfFrames;
  }

  public int getMinX() {
    return fMinX;
  }

  public int getMinY() {
    return fMinY;
  }

  public int getMaxX() {
    return fMaxX;
  }

  public int getMaxY() {
    return fMaxY;
  }

}
