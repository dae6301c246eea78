/*
 * Builds an in-memory XLIFF 1.2 tree of files, an optional header, groups, trans-units and notes,
 * then writes it as SAX events. Every node sits in a singly linked tree (parent, next sibling,
 * first child), and each node's export writes its element around the export of its children. A
 * File indexes its trans-units by resname across the whole file, including those inside groups, so
 * each resname occurs at most once per file. One export pass shares a single attribute buffer and
 * one ExportContext among all nodes, and each node clears the buffer before it uses it.
 */
package com.velvevo.l10n.xliff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XliffCreator implements Xliff {
  /**
   * Keeps no child count and no last-child pointer, so appending a child walks the whole sibling
   * chain.
   */
  public static abstract class Node {
    protected Node fParent = null, fNextSibling = null, fFirstChild = null;
    
    /**
     * Writes the children in sibling order and passes them the same attribute buffer and context;
     * subclasses place their own start and end elements around this call.
     */
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      Node vCh = fFirstChild;
      while (vCh != null) {
        vCh.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
        vCh = vCh.fNextSibling;
      }
    }
        
    public Node getFirstChild() { return fFirstChild; }
    
    /**
     * xAllowAsNewChild runs before any link changes, so a node that refuses children throws and
     * leaves the tree untouched. The sibling link is reset so that the new child brings no old
     * chain with it.
     */
    protected void appendChild(Node pChild) {
      xAllowAsNewChild(pChild);
      pChild.fParent = this;
      pChild.fNextSibling = null;
      if (fFirstChild == null) fFirstChild = pChild;
      else {
        Node vNext = fFirstChild;
        while (vNext.fNextSibling != null) vNext = vNext.fNextSibling;
        vNext.fNextSibling = pChild;
      }
    }
    
    /**
     * A null pBefore means append. Otherwise pBefore is expected to be a current child of this
     * node, because it is found by walking from the first child.
     */
    protected void insertChildBefore(Node pChild, Node pBefore) {
      if (pBefore == null) {
        appendChild(pChild);
        return;
      }
      xAllowAsNewChild(pChild);
      if (pBefore == fFirstChild) {
        pChild.fParent = this;
        pChild.fNextSibling = fFirstChild;
        fFirstChild = pChild;
      } else {
        Node vPrev = fFirstChild;
        while (vPrev.fNextSibling != pBefore) vPrev = vPrev.fNextSibling;
        pChild.fNextSibling = pBefore;
        vPrev.fNextSibling = pChild;
        pChild.fParent = this;
      }
    }
    public Node getNextSibling() { return fNextSibling; }
    public Node getParent() { return fParent; }
    
    /**
     * Passes the request up the parent chain until File answers, so it resolves only for nodes
     * attached under a File.
     */
    public File getFile() { return fParent.getFile(); }
    
    public XliffCreator getXliffCreator() { return fParent.getXliffCreator(); }
    /**
     * Hook called before a child is linked; the default accepts any child.
     */
    protected void xAllowAsNewChild(Node pChild) {
    }
    
    /**
     * Looks only at direct children. A match needs equal text and an equal from, and two null
     * froms count as equal: ("x", null) matches note ("x", null) but not ("x", "dev").
     */
    protected boolean isNoteExist(String pNote, String pFrom) {
      Node vCh = getFirstChild();
      while (vCh != null) {
        if (vCh instanceof Note && ((Note)vCh).getNote().equals(pNote)) {
          String vFrom = ((Note)vCh).getFrom();
          if (vFrom == null && pFrom == null) return true;
          if (vFrom != null && pFrom != null && vFrom.equals(pFrom)) return true;
        }
        vCh = vCh.getNextSibling();
      }
      return false;      
    }
  }
  
  /**
   * fUnitsMap holds every trans-unit of the file, wherever it sits; fGroupMap holds only the
   * groups made through getOrCreateIndexedGroup.
   */
  public static class File extends Node {
    protected String fUri = null, fSourceLang = null, fTargetLang = null, fDataType = null;
    protected XliffCreator fXliffCreator = null;
    protected Map<String, TransUnit> fUnitsMap = new HashMap<String, TransUnit>();
    protected Map<String, Group> fGroupMap = new HashMap<String, Group>();
        
    public TransUnit getTransUnit(String pResName) { return fUnitsMap.get(pResName); }
    
    /**
     * Returns an existing unit wherever it lives; a new unit is appended directly under the file.
     */
    public TransUnit getOrCreateTransUnit(String pResName) {
      TransUnit vUnit = fUnitsMap.get(pResName);
      if (vUnit == null) {
        vUnit = new TransUnit();
        vUnit.fResName = pResName;
        fUnitsMap.put(pResName, vUnit);
        appendChild(vUnit);
      }
      return vUnit;
    }
    
    /**
     * Uses the same file-wide index but places a new unit under pGroup. An existing unit stays
     * where it is, even under another group or at file level, so callers can compare its
     * getParent() with the group.
     */
    protected TransUnit getOrCreateTransUnit(String pResName, Group pGroup) {
      TransUnit vUnit = fUnitsMap.get(pResName);
      if (vUnit == null) {
        vUnit = new TransUnit();
        vUnit.fResName = pResName;
        fUnitsMap.put(pResName, vUnit);
        pGroup.appendChild(vUnit);
      }
      return vUnit;
    }
    
    public Group getIndexedGroup(String pResName) { return fGroupMap.get(pResName); }
    
    /**
     * Indexed groups are unique per resname, while appendGroup adds unindexed groups, so one
     * resname can appear on several groups.
     */
    public Group getOrCreateIndexedGroup(String pResName) {
      Group vGroup = fGroupMap.get(pResName);
      if (vGroup == null) {
        vGroup = new Group(pResName);
        fGroupMap.put(pResName, vGroup);
        appendChild(vGroup);
      }
      return vGroup;
    }
    
    public Head getHead() { 
      // The header is recognised only as the first child of exact class Head.
      if (fFirstChild != null && fFirstChild.getClass() == Head.class) return (Head)fFirstChild;
      return null;
    }
    
    public Head getOrCreateHead() {
      if (fFirstChild != null && fFirstChild.getClass() == Head.class) return (Head)fFirstChild;
      Head vHead = new Head();
      // The new head is put in front so that getHead and export find it as the first child.
      vHead.fNextSibling = fFirstChild;
      fFirstChild = vHead;
      return vHead;
    }
    
    /**
     * Overwrites source and target; a null target means no target element is written.
     */
    public TransUnit setTransUnit(String pResName, String pSource, String pTarget) {
      TransUnit vUnit = getOrCreateTransUnit(pResName);
      vUnit.fSource = pSource;
      vUnit.fTarget = pTarget;
      return vUnit;
    }
    
    /**
     * Notes go into the header, which is created on demand; a duplicate note returns null.
     */
    public Note appendNote(String pNote) { return getOrCreateHead().appendNote(pNote); }
    public Note appendNote(String pNote, String pFrom) { return getOrCreateHead().appendNote(pNote, pFrom); }
    
    public Group appendGroup(String pResName) {
      Group vGroup = new Group(pResName);
      appendChild(vGroup);
      return vGroup;
    }

    @Override
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      pAtts.clear();
      pAtts.addAttribute("", "original", "original", "CDATA", fUri);
      // A value set on the file wins over the creator default; target-language is left out when
      // both are null.
      String vSourceLang = fSourceLang != null ? fSourceLang : pXliffCreator.fDefaultSourceLang;
      pAtts.addAttribute("", "source-language", "source-language", "CDATA", vSourceLang);
      String vDataType = fDataType != null ? fDataType : pXliffCreator.fDefaultDataType;
      pAtts.addAttribute("", "datatype", "datatype", "CDATA", vDataType);
      String vTargetLang = fTargetLang!= null ? fTargetLang: pXliffCreator.fDefaultTargetLang;
      if (vTargetLang != null) pAtts.addAttribute("", "target-language", "target-language", "CDATA", vTargetLang);
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "file", "file", pAtts);
      // The counter restarts for each file, so units are numbered 1, 2, 3 in export order, counted
      // across groups, within every file.
      pContext.fLastUnitId = 0;
      // The header, if any, is always the first child and is written outside the body.
      Node vCh = fFirstChild;
      if (vCh != null && vCh.getClass() == Head.class) {
        vCh.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
        vCh = vCh.fNextSibling;
      }
      // Cleared because the header export left its own attributes in the shared buffer.
      pAtts.clear();
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "body", "body", pAtts);
      while (vCh != null) {
        vCh.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
        vCh = vCh.fNextSibling;
      }      
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "body", "body");
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "file", "file");
    }
    
    @Override
    public File getFile() { return this; }
    
    @Override
    public XliffCreator getXliffCreator() { return fXliffCreator; }
  }
  
  /**
   * Writes the header element around its children, which are the notes added through appendNote.
   */
  public static class Head extends Node {
    @Override
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      pAtts.clear();
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "header", "header", pAtts);
      super.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "header", "header");
    }
    
    public Note appendNote(String pNote) { 
      if (!isNoteExist(pNote, null)) {
        Note vNote = new Note(pNote, null);
        appendChild(vNote); 
        return vNote;
      }
      return null;
    }
    
    public Note appendNote(String pNote, String pFrom) { 
      if (!isNoteExist(pNote, pFrom)) {
        Note vNote = new Note(pNote, pFrom);
        appendChild(vNote); 
        return vNote;
      }
      return null;
    }
  }
    
  /**
   * Base for TransUnit and Group holding the resname and the note helpers; it uses Node's export
   * unchanged.
   */
  public static abstract class Unit extends Node {
    protected String fResName = null;
    
    public String getResName() { return fResName; }
    public void setResName(String pResName) { fResName = pResName; }
    
    public Note appendNote(String pNote) { 
      if (!isNoteExist(pNote, null)) {      
        Note vNote = new Note(pNote, null);
        appendChild(vNote); 
        return vNote;
      }
      return null;
    }

    public Note appendNote(String pNote, String pFrom) { 
      if (!isNoteExist(pNote, pFrom)) {      
        Note vNote = new Note(pNote, pFrom);
        appendChild(vNote); 
        return vNote;
      }
      return null;
    }
  }
  
  public static class TransUnit extends Unit {
    protected String fSource = null, fTarget = null;
    
    @Override
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      pAtts.clear();
      // Pre-increment takes the counter from 0 to 1 for the file's first unit; the resname is
      // passed through RESNAME_CODER before being written.
      pAtts.addAttribute("", "id", "id", "CDATA", Integer.toString(++pContext.fLastUnitId));
      pAtts.addAttribute("", "resname", "resname", "CDATA", RESNAME_CODER.encode(fResName));
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "trans-unit", "trans-unit", pAtts);
      pAtts.clear();
      // Source and target are both written with xml:space="preserve".
      pAtts.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "source", "source", pAtts);
      pContext.xPushCharacters(fSource, pSaxHanlder);
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "source", "source");
      if (fTarget != null) {
        pAtts.clear();
        pAtts.addAttribute("http://www.w3.org/XML/1998/namespace", "space", "xml:space", "CDATA", "preserve");
        pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "target", "target", pAtts);
        pContext.xPushCharacters(fTarget, pSaxHanlder);
        pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "target", "target");
      }
      // Notes are children, so they come after source and target inside the trans-unit.
      super.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "trans-unit", "trans-unit");
    }    
  }
  
  public static class Group extends Unit {
    public Group(String pResName) {
      fResName = pResName;
    }

    @Override
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      // A group without children writes nothing, not even its group element.
      if (fFirstChild != null) {
        pAtts.clear();
        pAtts.addAttribute("", "resname", "resname", "CDATA", RESNAME_CODER.encode(fResName));
        pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "group", "group", pAtts);
        super.export(pSaxHanlder, pXliffCreator, pAtts, pContext);
        pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "group", "group");
      }
    }
    
    public TransUnit setTransUnit(String pResName, String pSource, String pTarget) {
      // Creation goes through the file so the resname stays unique per file; the returned unit may
      // belong to another parent, and its source and target are still overwritten.
      TransUnit vUnit = getFile().getOrCreateTransUnit(pResName, this);
      vUnit.fSource = pSource;
      vUnit.fTarget = pTarget;
      return vUnit;
    }
    
    public Group appendGroup(String pResName) {
      Group vGroup = new Group(pResName);
      appendChild(vGroup);
      return vGroup;
    }
  }

  /**
   * A leaf holding note text and an optional from attribute.
   */
  public static class Note extends Node {
    protected String fNote, fFrom;
    
    public Note(String pNote, String pFrom) {
      fNote = pNote;
      fFrom = pFrom;
    }
    
    public String getNote() { return fNote; }
    public String getFrom() { return fFrom; }
    
    @Override
    protected void export(ContentHandler pSaxHanlder, XliffCreator pXliffCreator, AttributesImpl pAtts, ExportContext pContext) throws Exception {
      pAtts.clear();
      if (fFrom != null) pAtts.addAttribute("", "from", "from", "CDATA", fFrom);
      pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "note", "note", pAtts);
      pContext.xPushCharacters(fNote, pSaxHanlder);
      pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "note", "note");
    }
    
    @Override
    protected void xAllowAsNewChild(Node pChild) {
      // Throws for any child, and appendChild calls this before changing links.
      throw new IllegalArgumentException("Aucun élément fils autorisé dans une note.");
    }
  }
  
  /**
   * Per-export state: the unit id counter and a reusable character buffer.
   */
  public static class ExportContext {
    /**
     * This starting value is replaced by File.export before any unit is written.
     */
    protected int fLastUnitId = 1;
    protected char[] fBuf = new char[4096];
    
    /** Sends the text to the handler in chunks no larger than the buffer. */
    protected void xPushCharacters(CharSequence pText, ContentHandler pSaxHanlder) throws SAXException {
      // Null text sends nothing, while empty text sends one zero-length call because the do loop
      // runs once. A 5000-character text goes out as 4096 characters, then 904, then the loop
      // stops.
      if (pText == null) return;
      int vFrom = 0, vTo = Math.min(pText.length(), fBuf.length);
      do {
        for(int i=0; i<vTo; i++) fBuf[i] = pText.charAt(vFrom++);
        pSaxHanlder.characters(fBuf, 0, vTo);
        vTo = Math.min(pText.length() - vFrom, fBuf.length);
      } while(vTo > 0);
    }
  }
  
  /**
   * The defaults are read at export time and are used only where a file's own value is null.
   */
  protected String fDefaultSourceLang = "fr", fDefaultTargetLang = null, fDefaultDataType = "plaintext";
  /**
   * Files are kept in a HashMap, so they are exported in hash order rather than in creation order.
   */
  protected Map<String, File> fFilesMap = new HashMap<String, File>();

  /**
   * Overwrites all three values; a null brings back the creator default at export.
   */
  public File setFile(String pUriFile, String pSourceLang, String pTargetLang, String pDataType) {
    File vFile = getOrCreateFile(pUriFile);
    vFile.fSourceLang = pSourceLang;
    vFile.fTargetLang = pTargetLang;
    vFile.fDataType = pDataType;
    return vFile;
  }  
  
  public File getFile(String pUriFile) {
    return fFilesMap.get(pUriFile);
  }
  
  public Iterator<File> getFiles() {
    return fFilesMap.values().iterator();
  }

  public File getOrCreateFile(String pUriFile) {
    File vFile = fFilesMap.get(pUriFile);
    if (vFile == null) {
      vFile = new File();
      vFile.fUri = pUriFile;
      fFilesMap.put(pUriFile, vFile);
    }
    return vFile;
  }
  
  public int countFiles() {
    return fFilesMap.size();
  }
  
  public TransUnit setTransUnit(String pUriFile, String pResName, String pSource, String pTarget, String pNote) {
    File vFile = getOrCreateFile(pUriFile);
    TransUnit vUnit = vFile.setTransUnit(pResName, pSource, pTarget);
    // The note is added only when the unit does not already carry the same note with no from.
    if (pNote != null) vUnit.appendNote(pNote);
    return vUnit;
  }
  
  /**
   * One attribute buffer and one context serve all files. The default namespace mapping is started
   * before the root element and ended after it closes.
   */
  public void export(ContentHandler pSaxHanlder) throws Exception {
    AttributesImpl vAtts = new AttributesImpl();
    pSaxHanlder.startDocument();
    pSaxHanlder.startPrefixMapping("", "urn:oasis:names:tc:xliff:document:1.2");
    vAtts.clear();
    vAtts.addAttribute("", "version", "version", "CDATA", "1.2");
    pSaxHanlder.startElement("urn:oasis:names:tc:xliff:document:1.2", "xliff", "xliff", vAtts);
    ExportContext vContext = new ExportContext();
    Iterator<File> vIt = fFilesMap.values().iterator();
    while (vIt.hasNext()) {
      File vFile = vIt.next();
      vFile.export(pSaxHanlder, this, vAtts, vContext);
    }
    pSaxHanlder.endElement("urn:oasis:names:tc:xliff:document:1.2", "xliff", "xliff");
    pSaxHanlder.endPrefixMapping("");
    pSaxHanlder.endDocument();
  }

  public String getDefaultDataType() {
    return fDefaultDataType;
  }

  public void setDefaultDataType(String pDefaultDataType) {
    fDefaultDataType = pDefaultDataType;
  }

  public String getDefaultSourceLang() {
    return fDefaultSourceLang;
  }

  public void setDefaultSourceLang(String pDefaultSourceLang) {
    fDefaultSourceLang = pDefaultSourceLang;
  }

  public String getDefaultTargetLang() {
    return fDefaultTargetLang;
  }

  public void setDefaultTargetLang(String pDefaultTargetLang) {
    fDefaultTargetLang = pDefaultTargetLang;
  }
  
}
