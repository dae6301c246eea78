/*
 * Writes records as XML through a StAX XMLStreamWriter. exportCluster walks a range of a cluster's
 * records. exportRecordStruct writes a struct record's value tree by passing the inner
 * XmlStructWriter to each value's writeValue. exportRecord writes any other record as JSON text.
 * addAttribute queues attributes that the next startElement consumes. fDepth counts open elements,
 * and closing the outermost one ends and flushes the document.
 */
package eu.velvevo.orient.tools.export;

import com.orientechnologies.orient.core.record.ORecordInternal;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.orient.IDatabase;
import eu.velvevo.orient.recordstruct.IRecordStruct;
import eu.velvevo.orient.recordstruct.IStruct;
import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.impl.IStructWriter;
import eu.velvevo.orient.recordstruct.impl.RecordStruct;
import eu.velvevo.orient.recordstruct.lib.primitive.ValueNull;
import eu.velvevo.orient.recordstruct.link.IValueRevLinks;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Export XML de records. Un record d'arbre de valeurs :
 * 
 * <pre>
 * &lt;record rid="#9:0" version="1"&gt;&lt;v s="struct"&gt;...&lt;/v&gt;&lt;revLinks&gt;&lt;v s="..."&gt;...&lt;/v&gt;&lt;/revLinks&gt;&lt;/record&gt;
 * </pre>
 * 
 * où chaque valeur est écrite comme dans le flux du record : &lt;v s="nom de structure"&gt; puis ses
 * données (&lt;b&gt; octet, &lt;bool&gt;, &lt;s&gt; chaine, &lt;bytes&gt; base64, &lt;l&gt; long, &lt;i&gt; int) et
 * ses sous-valeurs. Un autre record : son JSON. Le document se termine avec son élément racine.
 */
public class XmlExportHelper {

  protected final XMLStreamWriter fWriter;

  /**
   * Pending name and value pairs for the next element; startElement empties the list once it has
   * written them.
   */
  protected final List<String[]> fAttributes = new ArrayList<>();

  protected int fDepth;

  public XmlExportHelper(OutputStream pOut) {
    try {
      fWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(pOut, "UTF-8");
      fWriter.writeStartDocument("UTF-8", "1.0");
    } catch(XMLStreamException e) {
      throw TunneledException.wrap(e);
    }
  }

  /**
   * Attribut du prochain élément ouvert.
   */
  public void addAttribute(String pName, String pValue) {
    fAttributes.add(new String[] {pName, pValue});
  }

  public void startElement(String pName) {
    try {
      fWriter.writeStartElement(pName);
      for(String[] vAtt : fAttributes)
        fWriter.writeAttribute(vAtt[0], vAtt[1] != null ? vAtt[1] : "");
      fAttributes.clear();
      fDepth++;
    } catch(XMLStreamException e) {
      throw TunneledException.wrap(e);
    }
  }

  public void endElement(String pName) {
    try {
      fWriter.writeEndElement();
      // For example, with a cluster at depth 1 and records at depth 2, closing a record leaves
      // depth 1, and closing the cluster reaches 0 and ends the document.
      if(--fDepth == 0) {
        fWriter.writeEndDocument();
        fWriter.flush();
      }
    } catch(XMLStreamException e) {
      throw TunneledException.wrap(e);
    }
  }

  protected void text(String pName, String pText) {
    // Going through startElement and endElement puts queued attributes on the text element and
    // keeps the depth balanced.
    startElement(pName);
    try {
      fWriter.writeCharacters(pText);
    } catch(XMLStreamException e) {
      throw TunneledException.wrap(e);
    }
    endElement(pName);
  }

  protected void startRecord(ORecordInternal<?> pRecord) {
    addAttribute("rid", pRecord.getIdentity().toString());
    addAttribute("version", Integer.toString(pRecord.getVersion()));
    startElement("record");
  }

  public void exportRecordStruct(IRecordStruct<?> pRecord) {
    startRecord(pRecord);
    IStructWriter vWriter = new XmlStructWriter();
    vWriter.addAsValueOrNull(pRecord.getValue());
    // Only a RecordStruct exposes its reverse links, so other IRecordStruct records get no
    // revLinks element.
    if(pRecord instanceof RecordStruct) {
      startElement("revLinks");
      for(IValueRevLinks<?> vRevLinks : ((RecordStruct<?>) pRecord).getAllRevLinks())
        vRevLinks.writeValue(vWriter);
      endElement("revLinks");
    }
    endElement("record");
  }

  public void exportRecord(ORecordInternal<?> pRecord) {
    startRecord(pRecord);
    try {
      // The JSON becomes escaped character data inside the record element, not nested XML.
      fWriter.writeCharacters(pRecord.toJSON());
    } catch(XMLStreamException e) {
      throw TunneledException.wrap(e);
    }
    endElement("record");
  }

  /**
   * Writes an empty record element flagged null for a reference that matched no record.
   */
  public void exportNullRecord(String pRefRecord) {
    addAttribute("ref", pRefRecord);
    addAttribute("null", "true");
    startElement("record");
    endElement("record");
  }

  /**
   * Exporte les records du cluster à partir du rang pOffset, au plus pLimit (tous si négatif).
   */
  public void exportCluster(IDatabase pDb, String pCluster, int pOffset, int pLimit) {
    addAttribute("name", pCluster);
    addAttribute("offset", Integer.toString(pOffset));
    addAttribute("limit", Integer.toString(pLimit));
    startElement("cluster");
    int vRank = 0;
    for(Object vRecord : pDb.browseCluster(pCluster)) {
      // With offset 2 and limit 3, ranks 0 and 1 are skipped, ranks 2 to 4 are exported, and the
      // loop stops at rank 5. A negative limit disables the stop.
      if(pLimit >= 0 && vRank >= pOffset + pLimit)
        break;
      if(vRank++ < pOffset)
        continue;
      if(vRecord instanceof IRecordStruct)
        exportRecordStruct((IRecordStruct<?>) vRecord);
      else
        exportRecord((ORecordInternal<?>) vRecord);
    }
    endElement("cluster");
  }

  /**
   * Écrit les valeurs en éléments XML.
   */
  protected class XmlStructWriter implements IStructWriter {

    @Override
    public void startValue(IStruct<?> pStruct, int pSizeHint) {
      // The struct name goes in attribute s of the v element that opens each value; the size hint
      // plays no part here.
      addAttribute("s", pStruct.getStructName());
      startElement("v");
    }

    @Override
    public void endValue(IStruct<?> pStruct) {
      endElement("v");
    }

    @Override
    public void addAsByte(byte pValue) {
      text("b", Byte.toString(pValue));
    }

    @Override
    public void addAsBoolean(boolean pValue) {
      text("bool", Boolean.toString(pValue));
    }

    @Override
    public void addAsShort(short pValue) {
      text("sh", Short.toString(pValue));
    }

    @Override
    public void addAsString(String pValue) {
      text("s", pValue != null ? pValue : "");
    }

    @Override
    public void addAsByteArray(byte[] pValue) {
      // Both a null array and an empty array give empty text, so a null array also gets a
      // null="true" attribute to tell them apart.
      if(pValue == null)
        addAttribute("null", "true");
      text("bytes", pValue != null ? Base64.getEncoder().encodeToString(pValue) : "");
    }

    @Override
    public void addAsLong(long pValue) {
      text("l", Long.toString(pValue));
    }

    @Override
    public void addAsLongDynLength(long pValue) {
      // The dynamic-length form is written like a plain long, as an l element.
      addAsLong(pValue);
    }

    @Override
    public void addAsIntDynLength(int pValue) {
      text("i", Integer.toString(pValue));
    }

    /**
     * A null value is written through ValueNull.NULL, so it still appears as a v element of the
     * null struct.
     */
    @Override
    public void addAsValueOrNull(IValue<?> pValue) {
      (pValue != null ? pValue : ValueNull.NULL).writeValue(this);
    }

  }

}
