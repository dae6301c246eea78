/*
 * Checks the imageMagick and imgScale transforms on a black 200x100 PNG made before each test. A
 * TransformsUniverse on a temp data folder is opened before each test and closed after it.
 * imageMagick chains convert commands through $src, $tmp and $dst, and reports a failing command
 * with that command's own message. imgScale applies size rules and writes either a text of the
 * computed dimensions or the scaled image.
 */
package eu.velvevo.transform.img;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.transform.TransformsUniverse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * imageMagick and imgScale through the transform service, on a generated PNG.
 */
public class ImgTransformsTest {

  @TempDir
  Path fDir;

  TransformsUniverse fTfms;

  File fPng;

  @BeforeEach
  void start() throws Exception {
    fTfms = new TransformsUniverse(fDir.resolve("data"));
    fPng = fDir.resolve("splash.png").toFile();
    // A new BufferedImage is all black, so the red point drawn later is easy to tell apart.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", fPng);
  }

  @AfterEach
  void stop() {
    fTfms.close();
  }

  /**
   * Returns the width and then the height, so that sizes compare with assertArrayEquals.
   */
  static int[] size(File pImg) throws Exception {
    BufferedImage vImg = ImageIO.read(pImg);
    return new int[] {vImg.getWidth(), vImg.getHeight()};
  }

  @Test
  void imageMagickRunsEachCommandAndFailsWithItsMessage() throws Exception {
    File vRes = fDir.resolve("res.png").toFile();
    // Quoted arguments keep their spaces; "|" separates the commands; "%25" is a "%" in the query string.
    fTfms.run("transform=imageMagick&outType=PNG&command=convert $src -rotate 90 $tmp | convert $tmp -resize 50%25 -fill 'rgb(255, 0, 0)' -draw 'point 1,1' $dst", fPng, vRes);
    // Rotating 200x100 by 90 degrees gives 100x200, and resizing that by 50% gives 50x100.
    assertArrayEquals(new int[] {50, 100}, size(vRes));
    // The alpha byte is masked off, so only the red drawn at point 1,1 is compared.
    assertEquals(0xFF0000, ImageIO.read(vRes).getRGB(1, 1) & 0xFFFFFF);

    Exception vError = assertThrows(Exception.class, () -> fTfms.run("transform=imageMagick&command=convert $src -noSuchOption $dst", fPng, vRes));
    // The exception's log message must carry convert's own error text.
    String vMessage = LogMgr.getMessage(vError).readAsTextFormat(false);
    assertTrue(vMessage.contains("unrecognized option `-noSuchOption'"), vMessage);
  }

  @Test
  void imgScaleGivesTheDimsTextOrTheScaledRotatedImage() throws Exception {
    // An image given as a folder of its name: the image and its properties beside it.
    Path vFolder = Files.createDirectories(fDir.resolve("img/splash.png"));
    Files.copy(fPng.toPath(), vFolder.resolve("splash.png"));
    Files.writeString(vFolder.resolve(ExtraImgProps.sPropsImgFileName), "<imgProps standardCharSize='20'/>");
    String vRules = "&sizeRules=Dim(minDpi'96' maxDpi'96' ScSCS(fontPt'10') Bounds(unit'mm' maxW'10' Rotate() ))";
    File vText = fDir.resolve("res.txt").toFile();
    // The rules fix the dpi at 96 and cap the width at 10 mm, which at 96 dpi is 10/25.4*96, about
    // 38 px. Rotate() turns the image to 100x200. Scaling its width from 100 to 38 scales its
    // height from 200 to 76, hence wpx 38, hpx 76 and rot yes.
    fTfms.run("transform=imgScale&outType=DIMS" + vRules + "&outRules=Str(pattern'wpx:$wpx, wmm:$wmm, hpx:$hpx, dpi:$dpi, rot:$rot(yes,no), scs:$scs, lcs:$lcs')",
        FsMiniFactory.newNodeFromPath(vFolder.toString(), true), vText);
    assertEquals("wpx:38, wmm:10, hpx:76, dpi:96, rot:yes, scs:5.67, lcs:0", Files.readString(vText.toPath()));

    File vImg = fDir.resolve("res.png").toFile();
    // The same rules with outType PNG write the scaled image itself, at the size just reported.
    fTfms.run("transform=imgScale&outType=PNG" + vRules, FsMiniFactory.newNodeFromPath(vFolder.toString(), true), vImg);
    assertArrayEquals(new int[] {38, 76}, size(vImg));
  }

}
