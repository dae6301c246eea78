package eu.velvevo.transform.util;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.TransformsUniverse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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

  static final String QS = "transform=remoteImgScale&outType=DIMS&sizeRules=Bounds(maxW'50')&outRules=Str(pattern'$wpx x $hpx')";

  @TempDir
  Path fDir;

  HttpServer fEngine;

  AtomicInteger fCalls = new AtomicInteger();

  TransformsUniverse fTfms;

  /**
   * Stand-in of the remote transform engine (a peer server): it runs the sub-transform of the
   * remote transform named in transformParams on the POSTed source, and answers 200 with the
   * result, or 201 (content error) / 202 (other error) with the log XML.
   */
  @BeforeEach
  void startEngine() throws Exception {
    fEngine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    fEngine.createContext("/transform", this::handle);
    fEngine.start();
    SystemProps.setLocalProperty("remoteEngineUrl", "http://127.0.0.1:" + fEngine.getAddress().getPort() + "/transform");
    fTfms = new TransformsUniverse(fDir.resolve("data"));
  }

  void handle(HttpExchange pExchange) throws IOException {
    fCalls.incrementAndGet();
    String vQuery = pExchange.getRequestURI().getRawQuery();
    TfmParams vParams = TfmParams.newTfmParamsByQueryString(TfmParams.newTfmParamsByQueryString(vQuery, "UTF-8").getParamValue("transformParams"), "UTF-8");
    File vSrc = fDir.resolve("engine-src").toFile(), vRes = fDir.resolve("engine-res").toFile();
    byte[] vAnswer;
    int vStatus = 200;
    try {
      Files.write(vSrc.toPath(), pExchange.getRequestBody().readAllBytes());
      TfmRemote vTfm = (TfmRemote) SvcTransform.getTransformMgr(fTfms.fUniverse).getTransform(vParams);
      vTfm.getSubTransformer().transform(vSrc, vRes, vParams);
      vAnswer = Files.readAllBytes(vRes.toPath());
    } catch(Exception e) {
      vStatus = e instanceof TransformContentException ? 201 : 202;
      vAnswer = ("<msg type='Error'><desc>" + e.getMessage().replace("&", "&amp;").replace("<", "&lt;") + "</desc></msg>").getBytes(StandardCharsets.UTF_8);
    }
    pExchange.sendResponseHeaders(vStatus, vAnswer.length);
    try(OutputStream vOut = pExchange.getResponseBody()) {
      vOut.write(vAnswer);
    }
  }

  @AfterEach
  void stop() {
    fTfms.close();
    fEngine.stop(0);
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
    assertEquals(1, fCalls.get());
    assertEquals("50 x 10", Files.readString(vRes.toPath()));

    // A content error on the engine comes back as a TransformContentException with its message.
    File vBad = Files.writeString(fDir.resolve("bad.png"), "not an image").toFile();
    TransformContentException vError = assertThrows(TransformContentException.class, () -> fTfms.run(QS, vBad, vRes));
    assertEquals("Image format not readable.", vError.getMessage());

    fEngine.stop(0);
    Files.delete(vRes.toPath());
    fTfms.run(QS, png(), vRes);
    assertEquals(2, fCalls.get());
    assertEquals("50 x 10", Files.readString(vRes.toPath()));
  }

}
