/*
 * Reads an FLV header from a stream positioned at its signature. It then walks the following tags
 * until it has the first audio tag, the first video tag and one script-data tag, or until it meets
 * an empty tag or the end of data. Codec details come from the first payload byte of the audio and
 * video tags, looked up in fixed tables; duration, width and height come from the AMF0 data parsed
 * by readMetaData. All reading happens in the constructor, and fields that are not found stay 0 or
 * null.
 */
package eu.velvevo.transform.flash.parser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * En-tête FLV : version et drapeaux audio/vidéo, puis, lus des premières balises, la durée et la
 * taille (métadonnées onMetaData) et les formats du premier paquet audio et du premier paquet
 * vidéo.
 */
public class FlvHeader extends FlashHeader {

  protected static final String[] AUDIO_CODECS = {"Linear PCM, platform endian", "ADPCM", "MP3", "Linear PCM, little endian", "Nellymoser 16 kHz mono", "Nellymoser 8 kHz mono", "Nellymoser", "G.711 A-law", "G.711 mu-law", "reserved", "AAC", "Speex", "reserved", "reserved", "MP3 8 kHz", "Device-specific sound"};
  protected static final int[] AUDIO_RATES = {5500, 11000, 22000, 44000};
  protected static final String[] VIDEO_CODECS = {null, "JPEG", "Sorenson H.263", "Screen video", "On2 VP6", "On2 VP6 with alpha", "Screen video version 2", "AVC"};
  protected static final String[] FRAME_TYPES = {null, "keyframe", "inter frame", "disposable inter frame", "generated keyframe", "video info/command frame"};

  protected int fVersion;
  protected boolean fHasAudio, fHasVideo;
  protected double fDuration;
  protected int fWidth, fHeight;
  protected String fAudioCodec, fAudioType, fVideoCodec, fFrameType;
  protected int fAudioSampleRate, fAudioSampleSize;

  public FlvHeader(DataInputStream pIn) throws IOException {
    pIn.skipBytes(3);
    fVersion = pIn.readUnsignedByte();
    int vFlags = pIn.readUnsignedByte();
    fHasAudio = (vFlags & 4) != 0;
    fHasVideo = (vFlags & 1) != 0;
    pIn.skipBytes(pIn.readInt() - 9 + 4); // reste de l'en-tête, puis PreviousTagSize0
    // A stream absent from the header flags counts as already read, so the loop does not wait for
    // it; the metadata tag is always awaited.
    boolean vAudioRead = !fHasAudio, vVideoRead = !fHasVideo, vMetaRead = false;
    try {
      while(!(vAudioRead && vVideoRead && vMetaRead)) {
        // Only the low five bits hold the tag type: 8 for audio, 9 for video, 18 for script data.
        int vType = pIn.readUnsignedByte() & 0x1F;
        // The data size is 24-bit big-endian: bytes 0x00 0x01 0x20 give 0x0001 << 8 | 0x20 = 288.
        int vSize = pIn.readUnsignedShort() << 8 | pIn.readUnsignedByte();
        pIn.skipBytes(7); // horodatage, identifiant de flux
        if(vType == 0 && vSize == 0)
          break; // fin des données lues
        byte[] vData = new byte[vSize];
        pIn.readFully(vData);
        // Skips the PreviousTagSize that follows every tag's data.
        pIn.skipBytes(4);
        if(vType == 8 && !vAudioRead && vSize > 0) {
          int vByte = vData[0] & 0xFF;
          // The high four bits index the 16 audio codecs, bits 3-2 pick the rate, bit 1 the sample
          // size and bit 0 mono or stereo. For example, 0x2F gives MP3, 44000, 16 bits and stereo.
          fAudioCodec = AUDIO_CODECS[vByte >> 4];
          fAudioSampleRate = AUDIO_RATES[(vByte >> 2) & 3];
          fAudioSampleSize = (vByte & 2) != 0 ? 16 : 8;
          fAudioType = (vByte & 1) != 0 ? "stereo" : "mono";
          vAudioRead = true;
        } else if(vType == 9 && !vVideoRead && vSize > 0) {
          int vByte = vData[0] & 0xFF;
          // Indexes beyond the tables give null rather than an exception: 0x17 gives keyframe and
          // AVC, while 0x19 gives keyframe and a null codec.
          fFrameType = (vByte >> 4) < FRAME_TYPES.length ? FRAME_TYPES[vByte >> 4] : null;
          fVideoCodec = (vByte & 0xF) < VIDEO_CODECS.length ? VIDEO_CODECS[vByte & 0xF] : null;
          vVideoRead = true;
        } else if(vType == 18 && !vMetaRead) {
          readMetaData(vData);
          vMetaRead = true;
        }
      }
    } catch(EOFException e) {
      // Fichier plus court que les balises attendues : les valeurs lues sont gardées.
    }
  }

  /**
   * Lit le tableau AMF0 de onMetaData : duration, width et height (nombres).
   */
  protected void readMetaData(byte[] pData) {
    ByteBuffer vBuf = ByteBuffer.wrap(pData);
    // The first AMF0 value must be a string (marker 2), the event name; otherwise no metadata is
    // read.
    if(vBuf.get() != 2)
      return;
    skipString(vBuf); // nom "onMetaData"
    byte vType = vBuf.get();
    // Marker 8 is an ECMA array with a 4-byte count before its properties, and marker 3 is an
    // object without one. The count is not needed because the loop stops at the empty key that
    // ends the object.
    if(vType == 8)
      vBuf.getInt(); // taille du tableau ECMA
    else if(vType != 3)
      return;
    // Each property is a 2-byte key length, the key and a type marker. A number (0) is an 8-byte
    // double, a boolean (1) is one byte, and a string (2) is length-prefixed.
    while(vBuf.remaining() > 3) {
      byte[] vKey = new byte[vBuf.getShort()];
      vBuf.get(vKey);
      if(vKey.length == 0)
        return; // fin d'objet
      byte vValType = vBuf.get();
      if(vValType == 0) {
        double vValue = vBuf.getDouble();
        String vName = new String(vKey, StandardCharsets.UTF_8);
        if(vName.equals("duration"))
          fDuration = vValue;
        else if(vName.equals("width"))
          fWidth = (int) vValue;
        else if(vName.equals("height"))
          fHeight = (int) vValue;
      } else if(vValType == 1) {
        vBuf.get();
      } else if(vValType == 2) {
        skipString(vBuf);
      } else {
        return; // type non lu : la suite est ignorée
      }
    }
  }

  /**
   * Reads the 2-byte length, then moves the position past that many bytes.
   */
  protected static void skipString(ByteBuffer pBuf) {
    int vLength = pBuf.getShort();
    pBuf.position(pBuf.position() + vLength);
  }

  public int getVersion() {
    return fVersion;
  }

  public boolean getHasAudio() {
    return fHasAudio;
  }

  public boolean getHasVideo() {
    return fHasVideo;
  }

  public double getDuration() {
    return fDuration;
  }

  public String getAudioCodec() {
    return fAudioCodec;
  }

  public int getAudioSampleRate() {
    return fAudioSampleRate;
  }

  public int getAudioSampleSize() {
    return fAudioSampleSize;
  }

  public String getAudioType() {
    return fAudioType;
  }

  public String getVideoCodec() {
    return fVideoCodec;
  }

  public String getFrameType() {
    return fFrameType;
  }

  public int getWidth() {
    return fWidth;
  }

  public int getHeight() {
    return fHeight;
  }

}
