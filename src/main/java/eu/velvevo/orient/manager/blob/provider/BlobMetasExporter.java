/*
 * Converts a binary file of fixed 9-byte pool records into XML. exportBlobMetasToXml derives the
 * record count from the file size, then for each record calls readCountBlob and then readBlobName,
 * in that order so the stream stays on record boundaries, and writes one empty pool element
 * holding both values.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BlobMetasExporter {

  /**
   * Export d'un fichier binaire de métas de blobs vers un fichier xml
   * @param pArgs pBlobMetas, pExportFile
   */
  public static void main(String[] pArgs) {
    try {
      new BlobMetasExporter().exportBlobMetasToXml(Paths.get(pArgs[0]), Paths.get(pArgs[1]));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static int readCountBlob(InputStream pIn) throws IOException {
    // Big-endian 16-bit value: bytes 0x01 then 0x2C give 256 + 44 = 300.
    return (pIn.read() << 8 | (pIn.read() & 0xFF));
  }

  public static StringBuilder readBlobName(InputStream pIn) throws IOException {
    StringBuilder vSb = new StringBuilder(7);
    for (int i = 0; i < 7; i++) {
      char vC = (char) pIn.read();
      if (vC != ' ') {
        vSb.append(vC);
      } else {
        // Saute le reste du bourrage
        for (++i; i < 7; i++) {
          pIn.read();
        }
        break;
      }
    }
    return vSb;
  }

  public void exportBlobMetasToXml(Path pBlobMetas, Path pExportFile) throws Exception {
    long vLen = Files.size(pBlobMetas);
    // Chaque pool occupe 9 octets : 2 pour le nombre de blobs, 7 pour le dernier nom
    int vCountPools = (int) (vLen / 9L);
    try (InputStream vIn = Files.newInputStream(pBlobMetas)) {
      try (Writer vOut = Files.newBufferedWriter(pExportFile, StandardCharsets.UTF_8)) {
        final XmlWriterAppendable vWriter = new XmlWriterAppendable(vOut);
        vWriter.writeOpenTag("blobProvider");
        // With a 20-byte file, 2 pools are exported, this error says 18 or 27, and the 2 trailing
        // bytes are never read.
        if (vCountPools * 9 != vLen) {
          vWriter.writeOpenTag("error");
          vWriter.writeText("Wrong file size  : " + vLen + ". Should be " + vCountPools * 9 + " or " + (vCountPools + 1) * 9);
          vWriter.writeCloseTag("error");
        }
        for (int i = 0; i < vCountPools; i++) {
          vWriter.writeStartTag("pool");
          vWriter.writeAttribute("countBlobs", Integer.toString(readCountBlob(vIn)));
          vWriter.writeAttribute("lastName", readBlobName(vIn));
          vWriter.writeEndEmptyTag();
        }
        vWriter.writeCloseTag("blobProvider");
      }
    }
  }

}
