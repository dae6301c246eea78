package eu.velvevo.orient.recordstruct.impl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueInitable;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.types.TypesBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lecture d'un flux écrit par {@link StructWriter}. Les structures sont retrouvées par leur nom
 * parmi celles déclarées (toute {@link IStruct} créée par StructBase se déclare) ; chaque valeur lue
 * est possédée par le propriétaire courant (pushOwner/popOwner).
 */
public class StructReader {

  /**
   * Keyed by struct name; declaring a second struct with the same name replaces the first.
   */
  protected static final Map<String, IStruct<?>> sStructs = new ConcurrentHashMap<>();

  static {
    // Loads the base types so they are declared before the first lookup.
    TypesBase.init();
  }

  public static void declareStruct(IStruct<?> pStruct) {
    sStructs.put(pStruct.getStructName(), pStruct);
  }

  protected final byte[] fBuf;

  protected int fPos;

  protected final boolean fFromDb;

  /**
   * Top of the stack owns the values being read; the constructor's owner stays at the bottom.
   */
  protected final ArrayDeque<IValueOwnerAware> fOwners = new ArrayDeque<>();

  public StructReader(byte[] pBuf, IValueOwnerAware pOwner, boolean pFromDb) {
    fBuf = pBuf;
    fFromDb = pFromDb;
    fOwners.push(pOwner);
  }

  public void pushOwner(IValueOwnerAware pOwner) {
    fOwners.push(pOwner);
  }

  /**
   * Each pushOwner needs a matching popOwner, or the values read next get the wrong owner.
   */
  public void popOwner() {
    fOwners.pop();
  }

  /**
   * Reading past the buffer throws ArrayIndexOutOfBoundsException.
   */
  public byte getAsByte() {
    return fBuf[fPos++];
  }

  public void skipByte() {
    fPos++;
  }

  /**
   * Big-endian, matching addAsShort.
   */
  public short getAsShort() {
    return (short) ((getAsByte() & 0xFF) << 8 | (getAsByte() & 0xFF));
  }

  public boolean getAsBoolean() {
    return getAsByte() != 0;
  }

  public String getAsString() {
    int vLen = getAsIntDynLength();
    String vResult = new String(fBuf, fPos, vLen, StandardCharsets.UTF_8);
    fPos += vLen;
    return vResult;
  }

  public byte[] getAsByteArray() {
    int vLen = getAsIntDynLength();
    // -1 is how addAsByteArray writes null.
    if(vLen < 0)
      return null;
    fPos += vLen;
    return Arrays.copyOfRange(fBuf, fPos - vLen, fPos);
  }

  public long getAsLong() {
    long vResult = 0;
    for(int i = 0; i < 8; i++)
      vResult = (vResult << 8) | (fBuf[fPos++] & 0xFF);
    return vResult;
  }

  /**
   * Seven bits per byte, low bits first, high bit set while more bytes follow, then zigzag
   * decoded. Example: bytes 0x96 0x01 give 22 + 128 = 150, which decodes to 75; 1 decodes to -1.
   */
  public long getAsLongDynLength() {
    long vZigZag = 0;
    int vShift = 0;
    byte vByte;
    do {
      vByte = fBuf[fPos++];
      vZigZag |= (long) (vByte & 0x7F) << vShift;
      vShift += 7;
    } while((vByte & 0x80) != 0);
    return (vZigZag >>> 1) ^ -(vZigZag & 1);
  }

  public int getAsIntDynLength() {
    // Truncated to int; values written by addAsIntDynLength read back unchanged.
    return (int) getAsLongDynLength();
  }

  /**
   * Lit une valeur : sa structure l'instancie, la valeur lit ses données, puis la lecture reprend
   * après elles, même si la valeur ne les a pas toutes lues.
   */
  @SuppressWarnings("unchecked")
  public <V extends IValue<?>> V getAsValue() {
    String vName = getAsString();
    IStruct<?> vStruct = sStructs.get(vName);
    if(vStruct == null)
      throw new ScException("Struct unknown : " + vName);
    // Four-byte big-endian data length written by endValue.
    int vLen = (int) ((getAsByte() & 0xFFL) << 24 | (getAsByte() & 0xFF) << 16 | (getAsByte() & 0xFF) << 8 | (getAsByte() & 0xFF));
    // The end is computed before the value reads anything, so the position can be set past its
    // data afterwards.
    int vEnd = fPos + vLen;
    // The new value is owned by the owner on top of the stack.
    Object vValue = vStruct.newValue(fOwners.peek());
    // A value that is not IValueInitable reads nothing; its data is skipped.
    if(vValue instanceof IValueInitable)
      ((IValueInitable) vValue).initFromStream(vStruct, this, vLen, fFromDb);
    // Also moves back if the value read beyond its own data.
    fPos = vEnd;
    return (V) vValue;
  }

  /**
   * @return la valeur lue, ou null pour la valeur nulle.
   */
  public <V extends IValue<?>> V getAsValueOrNull() {
    V vValue = getAsValue();
    // Identity test against the shared null value.
    return vValue == ValueNull.NULL ? null : vValue;
  }

}
