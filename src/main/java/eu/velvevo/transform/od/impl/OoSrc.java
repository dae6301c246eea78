package eu.velvevo.transform.od.impl;

import com.velvevo.src.ISrcContent;
import com.velvevo.src.ISrcNode;
import com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Source d'une transformation OpenDocument : un File, un ISrcContent, un InputStream ou un String
 * (le contenu lui-même). LibreOffice lit un fichier : les autres sources sont copiées dans un
 * fichier temporaire, supprimé par close().
 */
public class OoSrc {

  protected Object fSrc;

  protected File fFile;

  protected boolean fTmpFile;

  protected OoSrc(Object pSrc) {
    fSrc = pSrc;
  }

  public static OoSrc getOoSrc(Object pSrc) {
    return new OoSrc(pSrc);
  }

  public static boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassSrc) || ISrcNode.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  public String getInternalOoUri(OoConnection pConnection) throws Exception {
    return getAsFile().toURI().toString().replaceFirst("^file:/+", "file:///");
  }

  public File getAsFile() throws Exception {
    // The file is resolved once and reused by later calls.
    if(fFile != null)
      return fFile;
    if(fSrc instanceof File)
      return fFile = (File) fSrc;
    String vPath = fSrc instanceof ISrcContent ? SrcFeatureAlternateUrl.getFilePath((ISrcContent) fSrc) : null;
    // A content with a file path is used in place, not copied, and close() leaves it.
    if(vPath != null)
      return fFile = new File(vPath);
    // The content name is kept as the suffix of the temporary file.
    fFile = File.createTempFile("ooSrc", fSrc instanceof ISrcContent ? "-" + ((ISrcContent) fSrc).getContentName() : "");
    fTmpFile = true;
    if(fSrc instanceof String) {
      // A String source is the content itself, written as UTF-8.
      Files.writeString(fFile.toPath(), (String) fSrc, StandardCharsets.UTF_8);
    } else {
      // For an InputStream source vIn is null, which try-with-resources skips, so the caller's
      // stream is read to the end but not closed here.
      try(InputStream vIn = fSrc instanceof InputStream ? null : ((ISrcContent) fSrc).newInputStream(false); OutputStream vOut = new FileOutputStream(fFile)) {
        StreamUtils.write(vIn != null ? vIn : (InputStream) fSrc, vOut);
      }
    }
    return fFile;
  }

  /**
   * @return la source telle qu'une entrée d'{@link eu.velvevo.transform.od.OdFile} la prend : File,
   *         ISrcContent ou String ; un flux est d'abord copié dans un fichier.
   */
  public Object getAsSource() throws Exception {
    // Streams become files because they can be read only once; String and ISrcContent pass through
    // unchanged.
    return fSrc instanceof InputStream ? getAsFile() : fSrc;
  }

  public void close() {
    // Only a temporary copy is deleted.
    if(fTmpFile)
      fFile.delete();
  }

}
