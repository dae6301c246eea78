/*
 * Writes compact JSON to an Appendable through chained calls for containers, keys and values.
 * Every key and value first goes through beforeValue, whose shared flags fFirst and fAfterKey
 * decide whether a comma is needed. val maps any Java object onto the typed methods, recursing
 * into maps, collections and arrays.
 */
package eu.velvevo.commons.syntax.json;

import eu.velvevo.commons.util.lang.TunneledException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Sérialiseur JSON compact qui écrit dans un Appendable (Writer, StringBuilder...).
 */
public class JsonSerializer implements IJsonSerializer {

  protected Appendable fOut;

  /** Vrai tant qu'aucune valeur n'a été écrite dans le conteneur courant. */
  protected boolean fFirst = true;

  /** Vrai juste après une clé : la valeur suivante ne prend pas de séparateur. */
  protected boolean fAfterKey = false;

  public JsonSerializer(Appendable pOut) {
    fOut = pOut;
  }

  /**
   * @return pValue en JSON (cf. {@link #val(Object)}).
   */
  public static String stringify(Object pValue) {
    // StringBuilder appends never fail, so stringify raises no IO error.
    StringBuilder vBuf = new StringBuilder();
    new JsonSerializer(vBuf).val(pValue);
    return vBuf.toString();
  }

  @Override
  public IJsonSerializer startObject() {
    beforeValue();
    write('{');
    fFirst = true;
    return this;
  }

  @Override
  public IJsonSerializer endObject() {
    write('}');
    // The closed container counts as a written value, so a following sibling gets its comma, e.g.
    // [{},{}].
    fFirst = false;
    return this;
  }

  @Override
  public IJsonSerializer startArray() {
    beforeValue();
    write('[');
    fFirst = true;
    return this;
  }

  @Override
  public IJsonSerializer endArray() {
    write(']');
    fFirst = false;
    return this;
  }

  @Override
  public IJsonSerializer key(String pKey) {
    beforeValue();
    writeString(pKey);
    write(':');
    // The next value consumes this flag and writes no comma after the colon.
    fAfterKey = true;
    return this;
  }

  @Override
  public IJsonSerializer val(Object pValue) {
    // The first matching branch wins: Double and Float go through valNumber(double), other Numbers
    // are written raw by toString, an IJsonisable writes itself even if it is also a Map or
    // Collection, primitive arrays are read by reflection, and any other object becomes its
    // toString as a string.
    if(pValue == null)
      return valNull();
    if(pValue instanceof CharSequence)
      return valString(pValue);
    if(pValue instanceof Boolean)
      return valBoolean((Boolean) pValue);
    if(pValue instanceof Double || pValue instanceof Float)
      return valNumber(((Number) pValue).doubleValue());
    if(pValue instanceof Number)
      return valRaw(pValue.toString());
    if(pValue instanceof IJsonisable) {
      ((IJsonisable) pValue).writeJson(this);
      return this;
    }
    if(pValue instanceof Map<?, ?>)
      return valObject((Map<?, ?>) pValue);
    if(pValue instanceof Collection<?>)
      return valArray((Collection<?>) pValue);
    if(pValue.getClass().isArray()) {
      startArray();
      for(int i = 0, vLen = Array.getLength(pValue); i < vLen; i++)
        val(Array.get(pValue, i));
      return endArray();
    }
    return valString(pValue);
  }

  @Override
  public IJsonSerializer valString(Object pValue) {
    if(pValue == null)
      return valNull();
    beforeValue();
    writeString(pValue.toString());
    return this;
  }

  @Override
  public IJsonSerializer valNumber(long pValue) {
    return valRaw(Long.toString(pValue));
  }

  @Override
  public IJsonSerializer valNumber(double pValue) {
    // JSON has no NaN or infinity, so these become null.
    if(Double.isNaN(pValue) || Double.isInfinite(pValue))
      return valNull();
    // Whole values under 1e15 in magnitude lose their decimal part: 3.0 gives 3, while 2.5 gives
    // 2.5 and 1e15 gives 1.0E15.
    if(pValue == Math.rint(pValue) && Math.abs(pValue) < 1e15)
      return valRaw(Long.toString((long) pValue));
    return valRaw(Double.toString(pValue));
  }

  @Override
  public IJsonSerializer valBoolean(boolean pValue) {
    return valRaw(pValue ? "true" : "false");
  }

  @Override
  public IJsonSerializer valNull() {
    return valRaw("null");
  }

  @Override
  public IJsonSerializer valArray(Collection<?> pValues) {
    if(pValues == null)
      return valNull();
    startArray();
    for(Object vVal : pValues)
      val(vVal);
    return endArray();
  }

  @Override
  public IJsonSerializer valArray(Object[] pValues) {
    if(pValues == null)
      return valNull();
    startArray();
    for(Object vVal : pValues)
      val(vVal);
    return endArray();
  }

  @Override
  public IJsonSerializer valObject(Map<?, ?> pValues) {
    if(pValues == null)
      return valNull();
    startObject();
    for(Map.Entry<?, ?> vEntry : pValues.entrySet())
      key(String.valueOf(vEntry.getKey())).val(vEntry.getValue());
    return endObject();
  }

  @Override
  public Appendable getAppendable() {
    // The comma is placed before the raw output is handed out, so the caller can write exactly one
    // value there.
    beforeValue();
    return fOut;
  }

  @Override
  public IJsonSerializer valWrittenExternally() {
    fAfterKey = false;
    fFirst = false;
    return this;
  }

  protected IJsonSerializer valRaw(String pValue) {
    beforeValue();
    write(pValue);
    return this;
  }

  /**
   * Place la virgule entre deux valeurs (ou clés) d'un même conteneur.
   */
  protected void beforeValue() {
    // For {"a":1,"b":2}: after '{' fFirst is true, so key a gets no comma; value 1 only clears
    // fAfterKey; key b finds fFirst false and writes the comma.
    if(fAfterKey) {
      fAfterKey = false;
    } else if(!fFirst) {
      write(',');
    }
    fFirst = false;
  }

  protected void writeString(String pValue) {
    write('"');
    for(int i = 0, vLen = pValue.length(); i < vLen; i++) {
      char vChar = pValue.charAt(i);
      switch(vChar) {
      case '"':
        write("\\\"");
        break;
      case '\\':
        write("\\\\");
        break;
      case '\n':
        write("\\n");
        break;
      case '\r':
        write("\\r");
        break;
      case '\t':
        write("\\t");
        break;
      default:
        // Other control characters below 0x20, and U+2028 and U+2029, are written as a backslash,
        // the letter u and four hex digits, e.g. char 1 gives a backslash followed by u0001.
        if(vChar < 0x20 || vChar == '\u2028' || vChar == '\u2029') {
          write(String.format("\\u%04x", (int) vChar));
        } else {
          write(vChar);
        }
      }
    }
    write('"');
  }

  protected void write(char pChar) {
    try {
      fOut.append(pChar);
    } catch(IOException e) {
      // Wrapping the IOException lets the serializer methods do without a throws clause.
      throw TunneledException.wrap(e);
    }
  }

  protected void write(String pString) {
    try {
      fOut.append(pString);
    } catch(IOException e) {
      throw TunneledException.wrap(e);
    }
  }

}
