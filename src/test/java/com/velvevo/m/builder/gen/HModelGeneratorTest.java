/*
 * Starts a test server for each test and seeds the modeling workspace with four model files, an
 * XLIFF file, a text resource and two PNG images. It then calls the wspGen Generate service with
 * JSON props. One test downloads the generated pack and unzips it down to the nested brick and
 * jar, checking entry lists and exact contents. Two others run the test mode, capture what the
 * launched application prints and inspect the universe it was deployed into, on the file system or
 * in a database. The server is closed after each test.
 */
package com.velvevo.m.builder.gen;

import static eu.velvevo.wsp.service.wspsrc.SvcWspSrcTest.q;
import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.m.bdp.item.fs.HWorkspaceFs;
import com.velvevo.m.co.univers.HUniversMgr;

import eu.velvevo.core.execframe.httpservlet.TestServer;
import eu.velvevo.wsp.repos.IRepository;
import eu.velvevo.wspodb.wsp.OdbWspProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model generator as a generator of the modelling workspace of the shipped universe, over HTTP
 * (wspGen), on the model of src/test/resources/model.
 */
public class HModelGeneratorTest {

  /**
   * Per-test data root for the server's workspaces; start copies the model sources under
   * wsps/modeling/src.
   */
  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @BeforeEach
  void start() throws Exception {
    // Files.copy needs the target's parent folder, and wsps/modeling/src is not created here, so
    // the server with the shipped config must have made it by now.
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    Path vSrc = fDataRoot.resolve("wsps/modeling/src");
    for(String vName : new String[] {"demo.model", "web.model", "toc.model", "note.model"})
      Files.copy(Paths.get("src/test/resources/model", vName), vSrc.resolve(vName));
    Files.createDirectories(vSrc.resolve("l10n"));
    Files.copy(Paths.get("src/test/resources/model/fr.xlf"), vSrc.resolve("l10n/fr.xlf"));
    Files.createDirectories(vSrc.resolve("res"));
    Files.writeString(vSrc.resolve("res/help.txt"), "help");
    // Writes a blank 16 by 16 ARGB PNG as icon.png, then copies its bytes to logo.png.
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", vSrc.resolve("icon.png").toFile());
    Files.copy(vSrc.resolve("icon.png"), vSrc.resolve("logo.png"));
  }

  @AfterEach
  void stop() throws Exception {
    fServer.close();
  }

  /**
   * Calls Generate for /demo.model with the gen_model generator. It fails the test unless the HTTP
   * status is 200 and the body reports status ok; on failure it appends the generator's
   * ~traces.txt to the message.
   */
  String gen(String pProps) throws Exception {
    HttpResponse<String> vResp = fServer.get(q("wspGen", "Generate", "modeling", "refUri", "/demo.model", "codeGen", "gen_model", "props", pProps));
    assertEquals(200, vResp.statusCode(), vResp.body());
    if(!vResp.body().contains("status=\"ok\""))
      fail(vResp.body() + fServer.get(q("wspSrc", "GetSrc", "modeling", "refUri", "/~gen/model/demo.model/dest/~traces.txt")).body());
    return vResp.body();
  }

  /**
   * Reads each entry of an in-memory zip into an insertion-ordered map, so keySet follows zip
   * order. A duplicate name keeps its first position but the later bytes.
   */
  static Map<String, byte[]> unzip(byte[] pZip) throws Exception {
    Map<String, byte[]> vEntries = new LinkedHashMap<>();
    try(ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for(ZipEntry vEntry; (vEntry = vIn.getNextEntry()) != null;)
        vEntries.put(vEntry.getName(), vIn.readAllBytes());
    }
    return vEntries;
  }

  static String str(byte[] pBytes) {
    return new String(pBytes, StandardCharsets.UTF_8);
  }

  @Test
  void packLocalizedXliffAndDownload() throws Exception {
    // With xliffSources set to /l10n, the response announces a download through its mimeDownload
    // attribute.
    assertTrue(gen("{\"xliffSources\":[\"/l10n\"]}").contains("mimeDownload=\"application/octet-stream\""));
    HttpResponse<byte[]> vDownload = fServer.getBytes(q("wspGen", "Download", "modeling", "refUri", "/demo.model", "codeGen", "gen_model"));
    assertEquals(200, vDownload.statusCode());
    assertTrue(vDownload.headers().firstValue("Content-Disposition").get().endsWith("demoModel_sc40.wsppack"));
    Map<String, byte[]> vPack = unzip(vDownload.body());
    // Sorting the names in a TreeSet makes the check independent of zip order; folder entries end
    // with a slash.
    assertEquals("[bs/, bs/web/, bs/web/toc.xml, demo.brick, freeRes/, freeRes/help, gen/, gen/web/, gen/web/img/, gen/web/img/logo.png, gen/web/index.html, gen/web/ui.doss/, "
        + "gen/web/ui.doss/style.css, packdesc.xml, ss/, ss/note/, ss/note/form.xml, ss/services.xml, wsptype/, wsptype/doc.xml, wsptype/note.xml, wsptype/wsptype.xml]", new TreeSet<>(vPack.keySet()).toString());
    assertEquals("<packdesc version=\"4.0\" title=\"Modèle démo\"><framework optimal=\"4.0.0\" min=\"4.0\" max=\"4.0.*\"/><resList>"
        + "<res key=\"demo_brick\" version=\"1.2.0\" lang=\"en\" url=\"demo.brick\"/><res key=\"demo_wsp\" version=\"1.2.0\" lang=\"en\" url=\"wsptype\"/>"
        + "<res key=\"demo_ss\" version=\"1.2.0\" lang=\"en\" url=\"ss\"/><res key=\"demo_bs\" version=\"1.2.0\" lang=\"en\" url=\"bs\"/>"
        + "<res key=\"demo_gen_web\" version=\"1.2.0\" lang=\"en\" url=\"gen/web\"/><res key=\"help\" version=\"1.2.0\" lang=\"en\" url=\"freeRes/help\"/>"
        + "</resList><wspDef key=\"demo_wsp\"/></packdesc>", str(vPack.get("packdesc.xml")));
    assertEquals("<wspType key=\"demo_wsp\" style=\"Title_20_1\" suffix=\"_en\" models=\"note\"><bsBinding uri=\"/spaces/web\"/>"
        + "<itemType uri=\"doc.xml\"/><itemType uri=\"note.xml\"/></wspType>", str(vPack.get("wsptype/wsptype.xml")));
    // The id is the name-based UUID of the UTF-8 bytes of demo, so it is the same on every run.
    assertEquals("<services id=\"{" + UUID.nameUUIDFromBytes("demo".getBytes(StandardCharsets.UTF_8)) + "}\"/>", str(vPack.get("ss/services.xml")));
    assertEquals("<html><img src=\"/gen/web/img/logo.png\"/></html>|<toc transformers=\"1\"/>|help", str(vPack.get("gen/web/index.html")) + "|" + str(vPack.get("bs/web/toc.xml")) + "|" + str(vPack.get("freeRes/help")));

    Map<String, byte[]> vBrick = unzip(vPack.get("demo.brick"));
    // Compared in zip order, since unzip keeps insertion order.
    assertEquals("[chrome.manifest, chrome/demo.jar]", vBrick.keySet().toString());
    Map<String, byte[]> vJar = unzip(vBrick.get("chrome/demo.jar"));
    assertEquals("<window title=\"Modèle démo\"><image src=\"chrome://demo/content/img/icon\"/></window>|var title = \"Mod\\u00E8le\";", str(vJar.get("content/demo/main.xul")) + "|" + str(vJar.get("content/demo/pack.jsm")));
    assertTrue(vJar.keySet().containsAll(List.of("content/demo/img/icon/icovalid.png", "content/demo/img/icon/icoerror.png", "content/demo/img/icon/icowarning.png", "content/demo/img/icon/icounvalid.png")), vJar.keySet().toString());

    String vXliff = fServer.get(q("wspSrc", "GetSrc", "modeling", "refUri", "/~gen/model/demo.model/dest/model.locale/demo.sc40.xlf")).body();
    assertTrue(vXliff.contains("original=\"authoring\"") && vXliff.contains("resname=\"title\"") && vXliff.contains("Modèle démo</target>"), vXliff);
    // No .wsptype file exists yet. The later run with appMake writes one equal to the packed
    // wsptype.xml.
    assertEquals(404, fServer.get(q("wspSrc", "GetSrc", "modeling", "refUri", "/~gen/model/demo.model/dest/demoModel.wsptype")).statusCode());

    gen("{\"appMake\":true}");
    assertEquals(str(vPack.get("wsptype/wsptype.xml")), fServer.get(q("wspSrc", "GetSrc", "modeling", "refUri", "/~gen/model/demo.model/dest/demoModel.wsptype")).body());
  }

  /**
   * @return what the test application printed.
   */
  String genTest(String pTestContext) throws Exception {
    // Redirects standard output to a UTF-8 buffer to capture the launch line; finally restores the
    // original stream.
    PrintStream vOut = System.out;
    ByteArrayOutputStream vCaptured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(vCaptured, true, StandardCharsets.UTF_8));
    try {
      gen("{\"mode\":\"test\",\"testContext\":\"" + pTestContext + "\"}");
      // Waits for the process the generation started, held in a static field of HModelGenerator.
      // It then polls up to 100 times at 50 ms, about five seconds, until the line's last option,
      // -foreground, has been printed.
      HModelGenerator.sTestProcess.waitFor();
      for(int i = 0; i < 100 && !vCaptured.toString(StandardCharsets.UTF_8).contains("-foreground"); i++)
        Thread.sleep(50);
    } finally {
      System.setOut(vOut);
    }
    return vCaptured.toString(StandardCharsets.UTF_8);
  }

  @Test
  void testModeDeploysAndLaunches() throws Exception {
    String vLaunch = genTest("fs");
    // The expected chrome content URL is the file URI of the deployed content folder under .gen.
    String vContent = fDataRoot.resolve("wsps/modeling/.gen/model/demo.model/dest/es/content/demo").toFile().toURI().toString();
    assertTrue(vLaunch.contains("modeltestapp started in " + Paths.get("stubs/standin").toAbsolutePath() + " with: modeltestapp.ini -chromeCode demo -chromeContentUrl " + vContent
        + " -universe fs -wspCode demoTest -appliPath " + Paths.get("stubs/standin").toAbsolutePath() + " -contentLocale sc-SC -UILocale sc-SC -foreground"), vLaunch);

    // Fetches the fs universe used by the launch and its repos service, to check the deployed
    // workspace and resources.
    IRepository vRepos = (IRepository) HUniversMgr.hGetUniversHandle("fs", null).hGet().getService("repos");
    HWorkspaceFs vWsp = (HWorkspaceFs) vRepos.getWsp("demoTest", true);
    assertEquals("Demo tests", vWsp.getWspDefinition().getWspTitle());
    assertEquals(fDataRoot.resolve("wsps/modeling/.gen/model/demo.model/dest/ss").toFile(), vRepos.getResMgr().getResFolder("demo_ss"));
    assertEquals(fDataRoot.resolve("wsps/modeling/tests/demoTest/sources").toString(), vWsp.hGetFolderSource().getAspect(com.velvevo.src.feature.alternateurl.SrcFeatureAlternateUrl.FILEPATH_ASPECT_TYPE));
    // Unloads the fs universe so that it is not left loaded after this test.
    HUniversMgr.hUnloadUnivers("fs");
  }

  @Test
  void testModeDeploysIntoDatabase() throws Exception {
    // Runs the test mode twice against the database context; the second launch must again target
    // the demoTest workspace.
    assertTrue(genTest("testCDb").contains(" -universe testCDb -wspCode demoTest -appliPath "));
    assertTrue(genTest("testCDb").contains(" -wspCode demoTest -appliPath "));
    Path vConfig = fDataRoot.resolve("wsps/modeling/.gen/.config");
    // The generation writes a config under .gen with the wspMeta, a system pack descriptor giving
    // the wsptype resource version 9999.0.0 and an empty lang, and a delocalized resource entry.
    assertEquals("<wspMeta title=\"Demo tests\"><wspType key=\"demo_wsp\"/></wspMeta>", Files.readString(vConfig.resolve("wsptype/wsptype.xml")));
    assertTrue(Files.readString(vConfig.resolve("system.packdesc.xml")).contains("<res key=\"demo_wsp\" version=\"9999.0.0\" lang=\"\" url=\"wsptype\"/>"));
    assertTrue(Files.readString(vConfig.resolve("delocalizedRes.properties")).contains("demo_wsp="));

    IRepository vRepos = (IRepository) HUniversMgr.hGetUniversHandle("testCDb", null).hGet().getService("repos");
    OdbWspProvider vProvider = (OdbWspProvider) vRepos.getWspProvider();
    // Opens a thread-local database for the provider calls below; finally closes it and unloads
    // the universe even if an assertion fails.
    vProvider.getDbDriver().openThreadLocalDatabase();
    try {
      List<String> vTitles = new ArrayList<>();
      vProvider.forEach(pDef -> vTitles.add(pDef.getWspCode() + ":" + pDef.getWspTitle()));
      // Exactly one workspace is listed, and the title reported there is its code. The raw meta
      // read next holds the title Demo tests.
      assertEquals("[demoTest:demoTest]", vTitles.toString());
      ByteArrayOutputStream vMeta = new ByteArrayOutputStream();
      vProvider.getWspDefinition("demoTest").readRawWspMeta().writeIn(vMeta);
      assertEquals("<wspMeta title=\"Demo tests\"><wspType key=\"demo_wsp\"/></wspMeta>", str(vMeta.toByteArray()));
    } finally {
      vProvider.getDbDriver().closeThreadLocalDatabase();
      HUniversMgr.hUnloadUnivers("testCDb");
    }
  }

}
