/*
 * Decodes a byte stream as UTF-8 for the properties scanner it extends. Bytes arrive one at a time
 * through write and collect in a 256-byte buffer. Each time the buffer fills, they are decoded and
 * the characters passed to append. sourceEnded decodes the remainder as end of input, and
 * initSource resets the same decoder and buffers so one instance can scan several sources.
 */
package com.velvevo.l10n.scanmeth.properties;

import com.velvevo.l10n.IL10nFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.Map;

public class PropertiesUtf8Scanner extends PropertiesScanner {

  protected ByteBuffer fUtf8ByteBuffer = null;
  protected CharBuffer fUtf8CharBuffer = null;
  protected CharsetDecoder fUtf8Decoder = null;

  public PropertiesUtf8Scanner() {
    super();
    fUtf8Decoder = Charset.forName("UTF-8").newDecoder();
    fUtf8ByteBuffer = ByteBuffer.allocate(256);
    // Sized like the byte buffer because 256 bytes of UTF-8 decode to at most 256 chars, so a
    // decode call never runs out of room here.
    fUtf8CharBuffer = CharBuffer.allocate(256);
  }

  @Override
  public void initSource(IL10nFormat pFormatSource, Map<String, Object> pStartParams) throws Exception {
    super.initSource(pFormatSource, pStartParams);
    fUtf8Decoder.reset();
    fUtf8ByteBuffer.clear();
    fUtf8CharBuffer.clear();
  }

  @Override
  public void write(byte pByte) throws IOException {
    fUtf8ByteBuffer.put(pByte);
    if (!fUtf8ByteBuffer.hasRemaining()) {
      // The buffer is full, so rewind leaves the limit at capacity and the decoder reads all 256
      // bytes.
      fUtf8ByteBuffer.rewind();
      CoderResult vResult = fUtf8Decoder.decode(fUtf8ByteBuffer, fUtf8CharBuffer, false);
      if (!vResult.isError()) {
        fUtf8CharBuffer.flip();
        append(fUtf8CharBuffer);
        fUtf8CharBuffer.clear();
        // Move the undecoded trailing bytes to the start of the buffer.
        int vOffset = fUtf8ByteBuffer.position();
        // After decoding, position marks the first byte of an incomplete sequence; e.g. if the
        // last two bytes start a three-byte character, vOffset is 254 and vLen 2, both move to
        // indexes 0 and 1, and filling resumes at position 2.
        int vLen = fUtf8ByteBuffer.remaining();
        for (int i = 0; i < vLen; ++i) {
          fUtf8ByteBuffer.put(i, fUtf8ByteBuffer.get(i + vOffset));
        }
        fUtf8ByteBuffer.position(vLen);
        fUtf8ByteBuffer.limit(fUtf8ByteBuffer.capacity());
      } else {
        // Ne devrait pas arriver.
        vResult.throwException();
      }
    }
  }

  @Override
  public void sourceEnded() throws IOException {
    try {
      // Flip makes the limit the count of pending bytes, so only written bytes are decoded.
      fUtf8ByteBuffer.flip();
      CoderResult vResult = fUtf8Decoder.decode(fUtf8ByteBuffer, fUtf8CharBuffer, true);
      if (!vResult.isError()) {
        fUtf8CharBuffer.flip();
        append(fUtf8CharBuffer);
      } else {
        // Ne devrait pas arriver.
        vResult.throwException();
      }
    } finally {
      // Runs even when decoding throws on malformed bytes, so the next source starts empty and the
      // superclass is still told the source ended.
      fUtf8ByteBuffer.clear();
      fUtf8CharBuffer.clear();
      fUtf8Decoder.reset();
      super.sourceEnded();
    }
  }

  @Override
  public boolean isUtf8Encoding() {
    return true;
  }
}
