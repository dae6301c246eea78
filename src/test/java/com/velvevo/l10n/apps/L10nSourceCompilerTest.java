/*
 * Writes a small jar with java.util.zip into a source folder, then runs L10nSourceCompiler over
 * that folder with jar opening enabled and no dictionary set. It reads the written jar back and
 * compares each entry's bytes.
 */
package com.velvevo.l10n.apps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class L10nSourceCompilerTest {

  @TempDir
  Path fDir;

  /** A jar written by java.util.zip (sizes in data descriptors), with no dictionary: text published, other entries copied. */
  @Test
  public void jarWithDataDescriptorsIsCopiedAndLocalized() throws Exception {
    Files.createDirectories(fDir.resolve("src"));
    try (ZipOutputStream vZip = new ZipOutputStream(new FileOutputStream(fDir.resolve("src/t.jar").toFile()))) {
      vZip.putNextEntry(new ZipEntry("a.bin"));
      // Binary entry with a 0xff byte, expected back byte for byte.
      vZip.write(new byte[] { 0, 1, 2, (byte) 0xff });
      vZip.putNextEntry(new ZipEntry("p.xml"));
      // The two U+FFFC marks around the attribute text delimit one command. With no dictionary the
      // expected output keeps the command's text, the &lt; entity included, and drops the marks.
      vZip.write("<a b=\"\ufffcx &lt; y\ufffc\"/>".getBytes(StandardCharsets.UTF_8));
    }
    L10nSourceCompiler vCompiler = new L10nSourceCompiler();
    vCompiler.addSourceFiles(fDir.resolve("src").toFile());
    vCompiler.setDestFile(fDir.resolve("dest").toFile());
    vCompiler.setOpenAndLocalizeJars(true);
    vCompiler.setLogErrors(false);
    vCompiler.execute();
    try (ZipFile vJar = new ZipFile(fDir.resolve("dest/t.jar").toFile())) {
      assertArrayEquals(new byte[] { 0, 1, 2, (byte) 0xff }, vJar.getInputStream(vJar.getEntry("a.bin")).readAllBytes());
      assertEquals("<a b=\"x &lt; y\"/>", new String(vJar.getInputStream(vJar.getEntry("p.xml")).readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
