/*
 * Runs targets of an Ant build file in an in-process Project and checks the files they write under
 * a per-test temporary folder. The localize target runs with standard error redirected into a
 * buffer, so the warning for a missing entry can be asserted. Each kind of output is then read
 * back: the XUL tree, the properties and DTD files, a copied file, the jar entries and the
 * exported XLIFF. The strict target must fail with a BuildException rather than publish
 * untranslated text.
 */
package com.velvevo.l10n.ant;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example build file of the README, run by Ant: a tree with a jar localized from an XLIFF file and a .scdic.
 */
public class ScL10nTaskTest {

  /**
   * Fresh folder for each test; runTarget hands it to the build as the out user property, so every
   * output lands here.
   */
  @TempDir
  Path fOut;

  /**
   * Builds a new Project on each call, so targets share no state. The base directory is the build
   * file's folder, so relative paths in it resolve against the test resources. The out property is
   * set before configureProject, so it is already defined when the file is read.
   */
  void runTarget(String pTarget) {
    Project vProject = new Project();
    vProject.init();
    vProject.setUserProperty("out", fOut.toString());
    File vBuildFile = new File("src/test/resources/l10n/build.xml").getAbsoluteFile();
    vProject.setBasedir(vBuildFile.getParent());
    ProjectHelper.configureProject(vProject, vBuildFile);
    vProject.executeTarget(pTarget);
  }

  String read(String pPath) throws Exception {
    return Files.readString(fOut.resolve(pPath), StandardCharsets.UTF_8);
  }

  @Test
  public void localizesTreeJarPropertiesDtdAndExportsXliff() throws Exception {
    // The missing-entry message is asserted from the log, so standard error is swapped for a UTF-8
    // buffer; the finally block restores it even if the build throws.
    PrintStream vErr = System.err;
    ByteArrayOutputStream vLog = new ByteArrayOutputStream();
    System.setErr(new PrintStream(vLog, true, "UTF-8"));
    try {
      runTarget("localize");
    } finally {
      System.setErr(vErr);
    }
    String vXul = read("dest/ui/main.xul");
    // The translation Save & close is escaped again as &amp; inside the XUL attribute, as the
    // XLIFF target below shows.
    assertTrue(vXul.contains("<window title=\"Main window\">"), vXul);
    assertTrue(vXul.contains("<button label=\"Save &amp; close\"/>"), vXul);
    // No entry: logged, and the command's own text is written.
    assertTrue(vXul.contains("<description>Texte sans traduction</description>"), vXul);
    // The log gives the source URI and the line of the untranslated command.
    assertTrue(vLog.toString("UTF-8").contains("(dictionaryNoEntry) in /app/ui/main.xul line 4"), vLog.toString("UTF-8"));
    // A key may end at a space; characters beyond ISO-8859-1 are escaped.
    assertEquals("greeting=Hello\r\nfarewell=Good bye\r\ntitle=\\u201CWindow\\u201D\r\n", read("dest/locale/messages.properties"));
    assertEquals("<!ENTITY menu.file \"File\">\n", read("dest/locale/main.dtd"));
    // Copied unchanged: the output text equals its source.
    assertEquals(read("app/notes.md"), read("dest/notes.md"));
    try (ZipFile vJar = new ZipFile(fOut.resolve("dest/lib/help.jar").toFile())) {
      // The U+2019 quote comes out as UTF-8 inside the jar entry.
      assertEquals("<p>L\u2019aide en ligne</p>\n", new String(vJar.getInputStream(vJar.getEntry("help/index.html")).readAllBytes(), StandardCharsets.UTF_8));
      assertNotNull(vJar.getEntry("META-INF/MANIFEST.MF"));
    }
    // Collapses whitespace between tags so the checks do not depend on the XLIFF writer's
    // indentation.
    String vXliff = read("export.xlf").replaceAll(">\\s+<", "><");
    assertTrue(vXliff.contains("<file original=\"/app/ui/main.xul\""), vXliff);
    assertTrue(vXliff.contains("resname=\"save\"><source xml:space=\"preserve\">Enregistrer</source><target xml:space=\"preserve\">Save &amp; close</target>"), vXliff);
    // A command with no entry is exported with its own text as resname and no target element.
    assertTrue(vXliff.contains("resname=\"Texte sans traduction\"><source xml:space=\"preserve\">Texte sans traduction</source></trans-unit>"), vXliff);
    assertTrue(vXliff.contains("resname=\"farewell\"><source xml:space=\"preserve\">Au revoir</source><target xml:space=\"preserve\">Good bye</target>"), vXliff);
    assertTrue(vXliff.contains("<file original=\"/app/lib/help.jar/help/index.html\""), vXliff);
  }

  @Test
  public void missingEntryFailsTheBuildWithoutPublishText() {
    // Same build file, but the strict target turns the missing entry into a build failure instead
    // of writing the command's text.
    BuildException vExc = assertThrows(BuildException.class, () -> runTarget("strict"));
    assertTrue(vExc.getMessage().contains("No entry in dictionary"), vExc.getMessage());
  }
}
