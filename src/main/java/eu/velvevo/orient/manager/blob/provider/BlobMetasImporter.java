/*
 * Reverses the export: a SAX parse of the XML file calls the handler for each element, and each
 * pool element becomes a 9-byte record, the count through writeCountBlob followed by the padded
 * name through writeBlobName, appended in document order.
 */
package eu.velvevo.orient.manager.blob.provider;

import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.xml.parser.PoolXmlReader;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BlobMetasImporter {

  /**
   * Import d'un fichier xml vers un fichier binaire de métas de blobs
   * @param pArgs pXmlFile, pBlobMetas
   */
  public static void main(String[] pArgs) {
    try {
      new BlobMetasImporter().importBlobMetasFromXml(Paths.get(pArgs[0]), Paths.get(pArgs[1]));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void writeCountBlob(int pCount, final OutputStream pOut) throws IOException {
    // High byte first, matching readCountBlob; only the low 16 bits are kept, so counts from 0 to
    // 65535 round-trip.
    pOut.write((byte) ((pCount >>> 8) & 0xFF));
    pOut.write((byte) (pCount & 0xFF));
  }

  public static void writeBlobName(final CharSequence pName, final OutputStream pOut) throws IOException {
    for (int i = 0; i < pName.length(); i++) {
      // Each char is written as its low 8 bits only.
      pOut.write((byte) pName.charAt(i));
    }
    // Bourrage par des espaces jusqu'à 7 caractères
    for (int i = pName.length(); i < 7; i++) {
      pOut.write(' ');
    }
  }

  public void importBlobMetasFromXml(Path pXmlFile, Path pBlobMetas) throws Exception {

    try (Reader vIn = Files.newBufferedReader(pXmlFile, StandardCharsets.UTF_8)) {
      try (final OutputStream vOut = Files.newOutputStream(pBlobMetas)) {
        final XMLReader vReader = PoolXmlReader.singleton().popXmlReader(true, false);

        vReader.setContentHandler(new DefaultHandler() {

          @Override
          public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {
            try {
              // Other elements, including the enclosing blobProvider and any error element,
              // produce no output.
              if ("pool".equals(pLocalName)) {
                writeCountBlob(Integer.parseInt(pAttributes.getValue("countBlobs")), vOut);
                writeBlobName(pAttributes.getValue("lastName"), vOut);
              }
            } catch (Exception ex) {
              // The override may only throw SAXException, so number-format and I/O failures are
              // passed out through wrap.
              throw TunneledException.wrap(ex);
            }
          }

        });
        vReader.parse(new InputSource(vIn));
      }
    }

  }
}
