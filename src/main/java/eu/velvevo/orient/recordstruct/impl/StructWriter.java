/*
 * Serializes a value tree into a growable byte array. Each value starts with its structure name,
 * followed by a 4-byte big-endian length and then its data. startValue reserves the 4 bytes and
 * pushes their position on a stack. The matching endValue pops that position and writes the
 * length, so calls must nest exactly. toBytes returns a trimmed copy of the bytes written so far.
 */
package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Écriture binaire d'un arbre de valeurs. Une valeur : le nom de sa structure, la longueur de ses
 * données (4 octets, reportée à endValue), ses données. Entiers "DynLength" : zigzag puis 7 bits
 * par octet.
 */
public class StructWriter implements IStructWriter {

  /**
   * Grows through ensure. Bytes from fPos onward are unused.
   */
  protected byte[] fBuf;

  protected int fPos;

  /** Positions des longueurs à reporter, par valeur ouverte. */
  protected int[] fStarts = new int[16];

  /**
   * Number of values currently open. It is also the top of fStarts.
   */
  protected int fDepth;

  public StructWriter(int pSizeHint) {
    // The buffer is at least 64 bytes, whatever hint is given.
    fBuf = new byte[Math.max(pSizeHint, 64)];
  }

  public byte[] toBytes() {
    return Arrays.copyOf(fBuf, fPos);
  }

  protected void ensure(int pMore) {
    // The buffer at least doubles. For example, a 64-byte buffer at fPos 60 asked for 10 more
    // bytes grows to max(128, 70) = 128.
    if(fPos + pMore > fBuf.length)
      fBuf = Arrays.copyOf(fBuf, Math.max(fBuf.length * 2, fPos + pMore));
  }

  @Override
  public void startValue(IStruct<?> pStruct, int pSizeHint) {
    addAsString(pStruct.getStructName());
    // The hint is capped at 64 KiB, so a large estimate cannot force a huge allocation.
    ensure(4 + Math.min(pSizeHint, 65536));
    if(fDepth == fStarts.length)
      fStarts = Arrays.copyOf(fStarts, fDepth * 2);
    // The stack doubles when full. Each entry is the offset of a placeholder that is filled in
    // later.
    fStarts[fDepth++] = fPos;
    fPos += 4;
  }

  @Override
  public void endValue(IStruct<?> pStruct) {
    int vStart = fStarts[--fDepth];
    // The length counts only the value's data, not its own 4 bytes. For example, a placeholder at
    // 10 with fPos now at 24 gives 10.
    int vLen = fPos - vStart - 4;
    fBuf[vStart] = (byte) (vLen >>> 24);
    fBuf[vStart + 1] = (byte) (vLen >>> 16);
    fBuf[vStart + 2] = (byte) (vLen >>> 8);
    fBuf[vStart + 3] = (byte) vLen;
  }

  @Override
  public void addAsByte(byte pValue) {
    ensure(1);
    fBuf[fPos++] = pValue;
  }

  @Override
  public void addAsBoolean(boolean pValue) {
    addAsByte(pValue ? (byte) 1 : (byte) 0);
  }

  @Override
  public void addAsShort(short pValue) {
    ensure(2);
    fBuf[fPos++] = (byte) (pValue >>> 8);
    fBuf[fPos++] = (byte) pValue;
  }

  @Override
  public void addAsString(String pValue) {
    // A null string and an empty string produce the same bytes. Readers that need to tell them
    // apart map an empty string back to null.
    addAsByteArrayContent(pValue == null ? new byte[0] : pValue.getBytes(StandardCharsets.UTF_8));
  }

  protected void addAsByteArrayContent(byte[] pValue) {
    addAsIntDynLength(pValue.length);
    ensure(pValue.length);
    System.arraycopy(pValue, 0, fBuf, fPos, pValue.length);
    fPos += pValue.length;
  }

  /**
   * null est écrit comme une longueur -1.
   */
  @Override
  public void addAsByteArray(byte[] pValue) {
    if(pValue == null)
      addAsIntDynLength(-1);
    else
      addAsByteArrayContent(pValue);
  }

  @Override
  public void addAsLong(long pValue) {
    ensure(8);
    for(int i = 56; i >= 0; i -= 8)
      fBuf[fPos++] = (byte) (pValue >>> i);
  }

  @Override
  public void addAsLongDynLength(long pValue) {
    // Zigzag encoding keeps small negative numbers short: 0→0, -1→1, 1→2, -2→3. Up to 10 bytes are
    // reserved because 64 bits in 7-bit groups can take 10 bytes.
    long vZigZag = (pValue << 1) ^ (pValue >> 63);
    ensure(10);
    while((vZigZag & ~0x7FL) != 0) {
      // Seven bits go into each byte, lowest group first. The high bit marks that another byte
      // follows.
      fBuf[fPos++] = (byte) ((vZigZag & 0x7F) | 0x80);
      vZigZag >>>= 7;
    }
    fBuf[fPos++] = (byte) vZigZag;
  }

  @Override
  public void addAsIntDynLength(int pValue) {
    addAsLongDynLength(pValue);
  }

  @Override
  public void addAsValueOrNull(IValue<?> pValue) {
    (pValue != null ? pValue : ValueNull.NULL).writeValue(this);
  }

}
