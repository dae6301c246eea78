package eu.velvevo.transform.od;

import com.velvevo.src.ISrcContent;

import eu.velvevo.commons.stream.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Un paquet OpenDocument (zip) : ses entrées sont reprises d'un fichier existant, puis remplacées
 * ou ajoutées, et le tout est réécrit avec "mimetype" en premier, non compressé.
 */
public class OdFile {

  protected static final String ENTRY_MIMETYPE = "mimetype";

  /**
   * Kept open until export, since ZipEntry values are read from it then.
   */
  protected ZipFile fZip;

  /** Entrées par nom : ZipEntry (du fichier d'origine), File, ISrcContent, String ou byte[]. */
  protected Map<String, Object> fEntries = new LinkedHashMap<>();

  public void initFromOdFile(File pOdFile) throws IOException {
    fZip = new ZipFile(pOdFile);
    // Insertion order keeps the original entry order; addFile on an existing name replaces the
    // value in place, keeping its position.
    fZip.stream().forEach(vEntry -> fEntries.put(vEntry.getName(), vEntry));
  }

  /**
   * @param pSrc un File, un ISrcContent, un String (texte UTF-8) ou un byte[].
   */
  public void addFile(String pName, Object pSrc) {
    fEntries.put(pName, pSrc);
  }

  /**
   * @return le contenu de l'entrée, ou null si elle n'existe pas (à fermer par l'appelant).
   */
  public InputStream getSourceEntry(String pName) throws Exception {
    Object vSrc = fEntries.get(pName);
    if(vSrc == null)
      return null;
    if(vSrc instanceof ZipEntry)
      return fZip.getInputStream((ZipEntry) vSrc);
    if(vSrc instanceof File)
      return new FileInputStream((File) vSrc);
    if(vSrc instanceof ISrcContent)
      return ((ISrcContent) vSrc).newInputStream(false);
    // Any other type fails the byte[] cast.
    return new ByteArrayInputStream(vSrc instanceof String ? ((String) vSrc).getBytes(StandardCharsets.UTF_8) : (byte[]) vSrc);
  }

  /**
   * Écrit le paquet dans pOut, puis ferme pOut.
   */
  public void export(OutputStream pOut) throws Exception {
    // Closing the ZipOutputStream also closes pOut.
    try(ZipOutputStream vZip = new ZipOutputStream(pOut)) {
      // ODF packaging needs "mimetype" as the first entry, uncompressed; if the map has no such
      // entry, none is written.
      if(fEntries.containsKey(ENTRY_MIMETYPE)) {
        byte[] vMime = getSourceEntry(ENTRY_MIMETYPE).readAllBytes();
        ZipEntry vEntry = new ZipEntry(ENTRY_MIMETYPE);
        vEntry.setMethod(ZipEntry.STORED);
        // A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
        // throws.
        vEntry.setSize(vMime.length);
        CRC32 vCrc = new CRC32();
        vCrc.update(vMime);
        vEntry.setCrc(vCrc.getValue());
        vZip.putNextEntry(vEntry);
        vZip.write(vMime);
        vZip.closeEntry();
      }
      for(String vName : fEntries.keySet()) {
        if(vName.equals(ENTRY_MIMETYPE))
          continue;
        vZip.putNextEntry(new ZipEntry(vName));
        StreamUtils.write(getSourceEntry(vName), vZip);
        vZip.closeEntry();
      }
    }
  }

  public void close() throws IOException {
    if(fZip != null)
      fZip.close();
    fZip = null;
  }

}
