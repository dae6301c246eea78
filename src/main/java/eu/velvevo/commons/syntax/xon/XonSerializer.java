package eu.velvevo.commons.syntax.xon;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;

/**
 * Les appels d'un {@link IJsonSerializer} écrits en XML : objet &lt;o&gt;, tableau &lt;a&gt;, chaine
 * &lt;s&gt;, nombre &lt;n&gt;, booléen &lt;b&gt;, null &lt;null/&gt;. La clé d'une valeur est son
 * attribut k. Ex. {"userList":[{"account":"a"}]} donne
 * &lt;o&gt;&lt;a k="userList"&gt;&lt;o&gt;&lt;s k="account"&gt;a&lt;/s&gt;&lt;/o&gt;&lt;/a&gt;&lt;/o&gt;.
 */
public class XonSerializer extends JsonSerializer {

  /** Clé de la prochaine valeur. */
  protected String fKey;

  public XonSerializer(Appendable pOut) {
    super(pOut);
  }

  /**
   * @param pWriter un writer qui est aussi un Appendable ({@link XmlWriterAppendable}), entre deux
   *          balises.
   */
  public XonSerializer(IXmlWriter pWriter) {
    // The cast fails unless pWriter also implements Appendable.
    super((Appendable) pWriter);
  }

  @Override
  public IJsonSerializer startObject() {
    // open writes the tag and any pending key. '>' ends it here because children follow.
    open("o");
    write('>');
    return this;
  }

  @Override
  public IJsonSerializer endObject() {
    // No commas are written: XML elements need no separator.
    write("</o>");
    return this;
  }

  @Override
  public IJsonSerializer startArray() {
    open("a");
    write('>');
    return this;
  }

  @Override
  public IJsonSerializer endArray() {
    write("</a>");
    return this;
  }

  @Override
  public IJsonSerializer key(String pKey) {
    // The key waits for the next value's tag, where open writes it as attribute k.
    fKey = pKey;
    return this;
  }

  @Override
  public IJsonSerializer valString(Object pValue) {
    return pValue == null ? valNull() : leaf("s", pValue.toString());
  }

  @Override
  public IJsonSerializer valNumber(long pValue) {
    return leaf("n", Long.toString(pValue));
  }

  @Override
  public IJsonSerializer valNumber(double pValue) {
    // NaN and infinity become <null/>. Other doubles keep Double.toString, so 3.0 gives
    // <n>3.0</n>, not 3 as in JSON.
    return Double.isNaN(pValue) || Double.isInfinite(pValue) ? valNull() : leaf("n", Double.toString(pValue));
  }

  @Override
  public IJsonSerializer valBoolean(boolean pValue) {
    return leaf("b", Boolean.toString(pValue));
  }

  @Override
  public IJsonSerializer valNull() {
    return leaf("null", null);
  }

  /**
   * Pas de JSON brut dans du XON.
   */
  @Override
  public Appendable getAppendable() {
    // Callers must then use the typed methods instead of writing raw text.
    return null;
  }

  @Override
  protected IJsonSerializer valRaw(String pValue) {
    // Reached from val for non-floating Numbers (Long, BigDecimal...), which become <n> elements.
    return leaf("n", pValue);
  }

  protected IJsonSerializer leaf(String pTag, String pText) {
    open(pTag);
    // Only null gives an empty tag. An empty string still gives <s></s>.
    if(pText == null) {
      write("/>");
    } else {
      write('>');
      writeXml(pText);
      write("</" + pTag + ">");
    }
    return this;
  }

  protected void open(String pTag) {
    write('<');
    write(pTag);
    if(fKey != null) {
      write(" k=\"");
      writeXml(fKey);
      write('"');
      // Cleared so the key applies to one element only.
      fKey = null;
    }
  }

  /**
   * Also escapes quotes, because it writes the k attribute value too.
   */
  protected void writeXml(String pText) {
    for(int i = 0; i < pText.length(); i++) {
      char vChar = pText.charAt(i);
      switch(vChar) {
      case '<':
        write("&lt;");
        break;
      case '>':
        write("&gt;");
        break;
      case '&':
        write("&amp;");
        break;
      case '"':
        write("&quot;");
        break;
      default:
        write(vChar);
      }
    }
  }

}
