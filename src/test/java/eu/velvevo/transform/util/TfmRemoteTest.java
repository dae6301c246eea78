package eu.velvevo.transform.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.TransformsUniverse;

import standin.RemoteTransformEngine;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * remoteImgScale of the shipped universe: TfmRemote sends the transform to a remote engine
 * stand-in on loopback and takes its result, or runs its local sub-transform when no engine is
 * reachable.
 */
public class TfmRemoteTest {

  /**
   * Bounds with maxW 50 scales the 100x20 image to 50x10.
   */
  static final String QS = "transform=remoteImgScale&outType=DIMS&sizeRules=Bounds(maxW'50')&outRules=Str(pattern'$wpx x $hpx')";

  @TempDir
  Path fDir;

  RemoteTransformEngine fEngine;

  AtomicInteger fCalls = new AtomicInteger();

  TransformsUniverse fTfms;

  /**
   * The stand-in of the remote transform engine on a free port of loopback, that of remoteEngineUrl, on the same
   * universe; each of its calls is counted.
   */
  @BeforeEach
  void startEngine() throws Exception {
    // The socket is closed at once, so the engine can then listen on that port.
    int vPort;
    try(ServerSocket vSocket = new ServerSocket(0)) {
      vPort = vSocket.getLocalPort();
    }
    // Set before the universe is loaded, pointing at the port the engine is given next.
    SystemProps.setLocalProperty("remoteEngineUrl", "http://127.0.0.1:" + vPort + "/transform");
    fTfms = new TransformsUniverse(fDir.resolve("data"));
    // The engine runs the transforms on the same universe; every request it handles is counted
    // first.
    fEngine = new RemoteTransformEngine(vPort, fTfms.fUniverse) {
      @Override
      protected void transform(HttpExchange pExchange) throws IOException {
        fCalls.incrementAndGet();
        super.transform(pExchange);
      }
    };
  }

  @AfterEach
  void stop() {
    fTfms.close();
    fEngine.close();
    SystemProps.setLocalProperty("remoteEngineUrl", null);
  }

  File png() throws Exception {
    File vPng = fDir.resolve("img.png").toFile();
    ImageIO.write(new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB), "png", vPng);
    return vPng;
  }

  @Test
  void remoteEngineRunsTheTransformElseTheLocalSubTransformDoes() throws Exception {
    File vRes = fDir.resolve("res.txt").toFile();
    fTfms.run(QS, png(), vRes);
    // One call: the engine, not the local sub-transform, produced the result.
    assertEquals(1, fCalls.get());
    assertEquals("50 x 10", Files.readString(vRes.toPath()));

    // A content error on the engine comes back as a TransformContentException with its first log message, another
    // error with the engine's log messages.
    File vBad = Files.writeString(fDir.resolve("bad.png"), "not an image").toFile();
    TransformContentException vError = assertThrows(TransformContentException.class, () -> fTfms.run(QS, vBad, vRes));
    assertEquals(TransformContentException.class.getName() + ": Image format not readable.", vError.getMessage());
    Exception vFailed = assertThrows(ScException.class, () -> fTfms.run(QS.replace("Bounds(", "Foo("), png(), vRes));
    assertTrue(LogMgr.getMessage(vFailed).readAsTextFormat(false).contains("[Error] Scaling image failed.\n  [Error] " + ScException.class.getName() + ": Unknown image size rule: Foo"));

    // With the engine closed, the local sub-transform runs. The count stays at 3: the first run
    // and the two failing runs.
    fEngine.close();
    // Deleted so that the result read below can only come from this run.
    Files.delete(vRes.toPath());
    fTfms.run(QS, png(), vRes);
    assertEquals(3, fCalls.get());
    assertEquals("50 x 10", Files.readString(vRes.toPath()));
  }

}
