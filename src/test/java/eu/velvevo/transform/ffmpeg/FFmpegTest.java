/*
 * Checks the ffmpeg wrapper on a short video that each test makes with the ffmpeg command line,
 * which must be on the PATH. FFmpeg.getInfo must report the container, the duration and each
 * stream, and the ffmpeg2imgs transform must write one JPEG per offset. Both tests open a
 * TransformsUniverse on a temp data folder before calling the code under test.
 */
package eu.velvevo.transform.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.transform.TransformsUniverse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FFmpeg.getInfo and ffmpeg2imgs (through the transform service) on a video that ffmpeg makes.
 */
public class FFmpegTest {

  @TempDir
  Path fDir;

  /** A 2 s, 64x48, 25 fps H.264 video with a 44.1 kHz AAC sound. */
  File makeVideo() throws Exception {
    File vVideo = fDir.resolve("video.mp4").toFile();
    // Two lavfi inputs, a test pattern and a sine tone, become the video and sound streams. -v
    // error keeps the log short, and inheritIO shows any error in the test output.
    Process vProcess = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=25:duration=2", "-f", "lavfi", "-i", "sine=duration=2",
        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ar", "44100", vVideo.getPath()).inheritIO().start();
    // A non-zero exit means ffmpeg failed or is missing, so the test stops here rather than on a
    // missing file later.
    assertEquals(0, vProcess.waitFor());
    return vVideo;
  }

  @Test
  void getInfoReadsFormatDurationAndStreams() throws Exception {
    try(TransformsUniverse vTfms = new TransformsUniverse(fDir.resolve("data"))) {
      MediaInfo vInfo = FFmpeg.getInfo(makeVideo());
      assertEquals("mp4", vInfo.getFormat());
      assertEquals("video/mp4", vInfo.getMimeType());
      assertEquals(2.0f, vInfo.getDuration(), 0.1f);
      MediaInfo.VideoInfo vVideo = vInfo.getFirstVideoInfo();
      assertEquals("h264", vVideo.getCodec());
      assertEquals(64, vVideo.getWidth());
      assertEquals(48, vVideo.getHeight());
      assertEquals(25f, vVideo.getFrameRate());
      assertEquals("aac", vInfo.getFirstAudioInfo().getCodec());
      assertEquals(44100, vInfo.getFirstAudioInfo().getSamplingRate());
      assertEquals(2, vInfo.getStreamInfos().size());
    }
  }

  @Test
  void ffmpeg2imgsTakesAFramePerOffset() throws Exception {
    try(TransformsUniverse vTfms = new TransformsUniverse(fDir.resolve("data"))) {
      File vDst = fDir.resolve("frame").toFile();
      // The options are one ffmpeg command line, run once per offset. $offset takes 0.5 and then
      // 1.5, $src is the video, and $dst-$idx.jpg adds a 1-based index to the destination path,
      // which gives frame-1.jpg and frame-2.jpg beside it.
      vTfms.run("transform=ffmpeg2imgs&options=-v error -ss $offset -i $src -frames:v 1 -y $dst-$idx.jpg&offsets=0.5 1.5", makeVideo(), vDst);
      for(String vName : new String[] {"frame-1.jpg", "frame-2.jpg"}) {
        BufferedImage vImg = ImageIO.read(fDir.resolve(vName).toFile());
        assertEquals(64, vImg.getWidth(), vName);
      }
      // Two offsets give exactly two images, so no third index is written.
      assertFalse(fDir.resolve("frame-3.jpg").toFile().exists());
    }
  }

}
