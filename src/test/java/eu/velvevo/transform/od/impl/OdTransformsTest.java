/*
 * Starts one headless LibreOffice for all tests, listening for UNO on a free loopback port, and
 * publishes that port as the ooPort property. od2x turns a generated one-paragraph ODT into a PDF,
 * both through a TransformsUniverse and through runMain with TfmExport. mml2odf turns a MathML
 * file into an ODF formula package the same two ways, with the font size as a parameter, and the
 * test then inspects the zip. The office process and its children are stopped after all tests.
 */
package eu.velvevo.transform.od.impl;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.transform.TransformsUniverse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * od2x (LibreOffice over UNO) and mml2odf, through the transform service and from the command line.
 */
public class OdTransformsTest {

  @TempDir
  static Path sDir;

  static Process sOffice;

  static int sPort;

  @BeforeAll
  static void startOffice() throws Exception {
    // Binding port 0 and then closing the socket yields a free port number to hand to soffice.
    try(ServerSocket vSocket = new ServerSocket(0)) {
      sPort = vSocket.getLocalPort();
    }
    // A profile inside the temp folder keeps this instance apart from the user's own profile. Both
    // output streams go to soffice.log.
    sOffice = new ProcessBuilder("soffice", "-env:UserInstallation=" + sDir.resolve("profile").toUri(), "--headless", "--invisible", "--norestore", "--nologo",
        "--accept=socket,host=127.0.0.1,port=" + sPort + ";urp;").redirectErrorStream(true).redirectOutput(sDir.resolve("soffice.log").toFile()).start();
    SystemProps.setLocalProperty("ooPort", Integer.toString(sPort));
  }

  @AfterAll
  static void stopOffice() {
    // Resets ooPort to no value. The children of soffice are destroyed before soffice itself, so
    // no office process is left behind.
    SystemProps.setLocalProperty("ooPort", null);
    sOffice.descendants().forEach(ProcessHandle::destroy);
    sOffice.destroy();
  }

  /** A one-paragraph text document. */
  static File makeOdt() throws Exception {
    File vOdt = sDir.resolve("doc.odt").toFile();
    // The ODT is built by hand as a zip with a mimetype entry, a manifest and content.xml holding
    // one paragraph.
    try(ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(vOdt))) {
      String vNs = "xmlns:office='urn:oasis:names:tc:opendocument:xmlns:office:1.0' xmlns:text='urn:oasis:names:tc:opendocument:xmlns:text:1.0'";
      String[][] vEntries = {{"mimetype", "application/vnd.oasis.opendocument.text"},
          {"META-INF/manifest.xml", "<manifest:manifest xmlns:manifest='urn:oasis:names:tc:opendocument:xmlns:manifest:1.0' manifest:version='1.2'>"
              + "<manifest:file-entry manifest:full-path='/' manifest:media-type='application/vnd.oasis.opendocument.text'/><manifest:file-entry manifest:full-path='content.xml' manifest:media-type='text/xml'/></manifest:manifest>"},
          {"content.xml", "<office:document-content " + vNs + " office:version='1.2'><office:body><office:text><text:p>Hello</text:p></office:text></office:body></office:document-content>"}};
      for(String[] vEntry : vEntries) {
        vZip.putNextEntry(new ZipEntry(vEntry[0]));
        vZip.write(vEntry[1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return vOdt;
  }

  static void assertPdf(File pFile) throws Exception {
    assertTrue(pFile.isFile(), pFile + " missing");
    // A PDF starts with these five bytes. ISO_8859_1 maps each byte to exactly one char.
    assertEquals("%PDF-", new String(Files.readAllBytes(pFile.toPath()), 0, 5, StandardCharsets.ISO_8859_1));
  }

  @Test
  void od2xTurnsAnOdtIntoAPdf() throws Exception {
    File vOdt = makeOdt();
    // LibreOffice takes a few seconds to listen: the first transform is retried meanwhile.
    File vPdf = sDir.resolve("service.pdf").toFile();
    try(TransformsUniverse vTfms = new TransformsUniverse(sDir.resolve("data"))) {
      // The loop makes up to 122 tries 500 ms apart, about a minute, before the last error is
      // rethrown: the throw comes on the failure with i equal to 121.
      for(int i = 0; ; i++) {
        try {
          // run returns the result, whose mime type must be that of a PDF.
          assertEquals("application/pdf", vTfms.run("transform=od2x", vOdt, vPdf).getMimeType(null));
          break;
        } catch(Exception e) {
          if(i > 120)
            throw e;
          Thread.sleep(500);
        }
      }
    }
    assertPdf(vPdf);

    File vCliPdf = sDir.resolve("cli.pdf").toFile();
    // runMain takes the -D option before the class name. The last argument names the export
    // filter.
    TransformsUniverse.runMain("-DooPort=" + sPort, TfmExport.class.getName(), vOdt.getPath(), vCliPdf.getPath(), "writer_pdf_Export");
    assertPdf(vCliPdf);
  }

  /**
   * Reads one zip entry whole as UTF-8 text.
   */
  static String entry(ZipFile pZip, String pName) throws Exception {
    return new String(pZip.getInputStream(pZip.getEntry(pName)).readAllBytes(), StandardCharsets.UTF_8);
  }

  @Test
  void mml2odfMakesAFormulaWithItsFontSize() throws Exception {
    String vMathMl = "<math xmlns='http://www.w3.org/1998/Math/MathML'><mi>x</mi><mo>+</mo><mn>1</mn></math>";
    File vMml = Files.writeString(sDir.resolve("f.mml"), vMathMl).toFile();
    File vOdf = sDir.resolve("service.odf").toFile();
    try(TransformsUniverse vTfms = new TransformsUniverse(sDir.resolve("data"))) {
      vTfms.run("transform=mml2odf&fontSize=14", vMml, vOdf);
    }
    File vCliOdf = sDir.resolve("cli.odf").toFile();
    TransformsUniverse.runMain(TfmMml2Odf.class.getName(), vMml.getPath(), vCliOdf.getPath(), "fontSize=16");
    String[][] vCases = {{vOdf.getPath(), "14"}, {vCliOdf.getPath(), "16"}};
    for(String[] vCase : vCases) {
      try(ZipFile vZip = new ZipFile(vCase[0])) {
        // An ODF package must start with the mimetype entry, stored uncompressed.
        ZipEntry vFirst = vZip.entries().nextElement();
        assertEquals("mimetype", vFirst.getName());
        assertEquals(ZipEntry.STORED, vFirst.getMethod());
        assertEquals("application/vnd.oasis.opendocument.formula", entry(vZip, "mimetype"));
        // content.xml holds the MathML exactly as given, while the font size appears in
        // settings.xml as BaseFontHeight.
        assertEquals(vMathMl, entry(vZip, "content.xml"));
        assertTrue(entry(vZip, "settings.xml").contains("\"BaseFontHeight\" config:type=\"short\">" + vCase[1] + "<"), vCase[0]);
        assertNotNull(vZip.getEntry("META-INF/manifest.xml"));
      }
    }
  }

}
