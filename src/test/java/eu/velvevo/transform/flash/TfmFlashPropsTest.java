/*
 * Feeds the swf2props transform three inputs: a SWF and an FLV that the ffmpeg command line
 * writes, and a short file in neither format. It compares the XML header description written for
 * each. The destination is a Writer for two cases and a File for the FLV, which is read back.
 */
package eu.velvevo.transform.flash;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.transform.TransformsUniverse;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * swf2props through the transform service: the header of a SWF and of a FLV that ffmpeg makes,
 * formatUnknown for other bytes.
 */
public class TfmFlashPropsTest {

  @TempDir
  Path fDir;

  /**
   * Writes a 1 s clip of 64x48 pixels at 25 fps with a sine tone under pName, putting the given
   * codec options before the output path. ffmpeg picks the container from the file extension.
   */
  File ffmpeg(String pName, String... pCodecs) throws Exception {
    File vFile = fDir.resolve(pName).toFile();
    List<String> vCmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25:duration=1", "-f", "lavfi", "-i", "sine=duration=1"));
    vCmd.addAll(List.of(pCodecs));
    vCmd.add(vFile.getPath());
    assertEquals(0, new ProcessBuilder(vCmd).inheritIO().start().waitFor());
    return vFile;
  }

  @Test
  void swfAndFlvHeadersAndUnknownFormat() throws Exception {
    try(TransformsUniverse vTfms = new TransformsUniverse(fDir.resolve("data"))) {
      StringWriter vSwf = new StringWriter();
      // -an drops the sound, so the SWF holds only video. 1 s at 25 fps gives 25 frames, and the
      // 64x48 size shows as x2 and y2 of the frame rectangle.
      vTfms.run("transform=swf2props", ffmpeg("a.swf", "-an", "-c:v", "flv1"), vSwf);
      assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><swfHeader signature=\"FWS\" version=\"6\" frameRate=\"25.0\" numberOfFrames=\"25\" x1=\"0\" y1=\"0\" x2=\"64\" y2=\"48\"/>", vSwf.toString());

      File vFlvProps = fDir.resolve("flv.xml").toFile();
      vTfms.run("transform=swf2props", ffmpeg("a.flv", "-c:v", "flv1", "-c:a", "libmp3lame", "-ar", "22050", "-ac", "1"), vFlvProps);
      assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><flvHeader version=\"1\" hasAudio=\"true\" hasVideo=\"true\" duration=\"1.x\" audioCodec=\"MP3\" audioSampleRate=\"22000\" audioSampleSize=\"16\" audioType=\"mono\" videoCodec=\"Sorenson H.263\" frameType=\"keyframe\" width=\"64\" height=\"48\"/>",
          Files.readString(vFlvProps.toPath()).replaceFirst("duration=\"1\\.\\d+\"", "duration=\"1.x\""));

      StringWriter vOther = new StringWriter();
      // These four bytes form neither a SWF nor an FLV header and must give the empty
      // formatUnknown element.
      File vPng = Files.write(fDir.resolve("x.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'}).toFile();
      vTfms.run("transform=swf2props", vPng, vOther);
      assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><formatUnknown/>", vOther.toString());
    }
  }

}
