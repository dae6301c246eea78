package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.commons.util.lang.FileUtils;
import eu.velvevo.core.execframe.httpservlet.ExecFrameHttpServlet;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.core.universe.IUniverse;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.util.TfmRemote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * STAND-IN for the remote transform engine (a peer server) that TfmRemote calls: the JDK's HTTP server on loopback,
 * at /transform. It runs the transform named in the query's transformParams by the transform service of a universe
 * (for a TfmRemote, its local sub-transform) on the source of the request: srcFormat=stream (the body, named srcName),
 * filePath (the file srcPath) or zipFolder (the body, a zip of the folder srcName). It answers 200 with the result, 204
 * once the result is written at resPath, 201 (content error) or 202 (other error) with the log XML of the error (its
 * log message and the parent messages).
 * Run: java standin.RemoteTransformEngine &lt;port&gt;, on the universe of the system property scUniverseConfig, else
 * src/main/webapp/WEB-INF/universe.xml (with a data root of its own: -DdataRoot=...).
 */
public class RemoteTransformEngine implements AutoCloseable {

  protected final IUniverse fUniverse;

  protected final HttpServer fServer;

  public RemoteTransformEngine(int pPort, IUniverse pUniverse) throws IOException {
    fUniverse = pUniverse;
    fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort), 0);
    fServer.createContext("/transform", this::transform);
    fServer.start();
  }

  protected void transform(HttpExchange pExchange) throws IOException {
    Path vDir = Files.createTempDirectory("remoteTfm");
    int vStatus;
    byte[] vAnswer = new byte[0];
    try(InputStream vBody = pExchange.getRequestBody()) {
      TfmParams vQuery = TfmParams.newTfmParamsByQueryString(pExchange.getRequestURI().getRawQuery(), "UTF-8");
      TfmParams vParams = TfmParams.newTfmParamsByQueryString(vQuery.getParamValue("transformParams"), "UTF-8");
      String vFormat = vQuery.getParamValue("srcFormat"), vName = vQuery.getParamValue("srcName");
      File vSrc = "filePath".equals(vFormat) ? new File(vQuery.getParamValue("srcPath")) : vDir.resolve(vName != null ? vName : "src").toFile();
      if("zipFolder".equals(vFormat))
        unzip(vBody, vSrc.toPath());
      else if(!"filePath".equals(vFormat))
        Files.copy(vBody, vSrc.toPath());
      ITransform vTfm = SvcTransform.getTransformMgr(fUniverse).getTransform(vParams);
      if(vTfm instanceof TfmRemote)
        vTfm = ((TfmRemote) vTfm).getSubTransformer();
      String vResPath = vQuery.getParamValue("resPath");
      File vRes = vResPath != null ? new File(vResPath) : vDir.resolve("res").toFile();
      vTfm.transform(vSrc, vRes, vParams);
      vStatus = vResPath != null ? 204 : 200;
      if(vResPath == null)
        vAnswer = Files.readAllBytes(vRes.toPath());
    } catch(Exception e) {
      vStatus = e instanceof TransformContentException ? 201 : 202;
      StringBuilder vXml = new StringBuilder();
      XmlWriterAppendable vWriter = new XmlWriterAppendable(vXml);
      int vDepth = 0;
      for(ILogMsg vMsg = LogMgr.getMessage(e); vMsg != null; vMsg = vMsg.getParentMsg(), vDepth++) {
        vWriter.writeStartTag("msg");
        vWriter.writeAttribute("type", vMsg.getLogType().name());
        vWriter.writeEndOpenTag();
        vWriter.writeOpenTag("desc");
        vWriter.writeText(String.valueOf(vMsg.getDescription()));
        vWriter.writeCloseTag("desc");
      }
      while(vDepth-- > 0)
        vWriter.writeCloseTag("msg");
      vAnswer = vXml.toString().getBytes(StandardCharsets.UTF_8);
    } finally {
      FileUtils.deleteFiles(vDir.toFile());
    }
    pExchange.sendResponseHeaders(vStatus, vStatus == 204 ? -1 : vAnswer.length);
    try(OutputStream vOut = pExchange.getResponseBody()) {
      vOut.write(vAnswer);
    }
  }

  protected static void unzip(InputStream pZip, Path pFolder) throws IOException {
    ZipInputStream vIn = new ZipInputStream(pZip);
    for(ZipEntry vEntry; (vEntry = vIn.getNextEntry()) != null;) {
      Path vPath = pFolder.resolve(vEntry.getName());
      if(vEntry.isDirectory()) {
        Files.createDirectories(vPath);
      } else {
        Files.createDirectories(vPath.getParent());
        Files.copy(vIn, vPath);
      }
    }
    Files.createDirectories(pFolder);
  }

  @Override
  public void close() {
    fServer.stop(0);
  }

  public static void main(String[] pArgs) throws Exception {
    LogMgr.subscribeAsString(System.err, false);
    String vConfig = System.getProperty(ExecFrameHttpServlet.PROP_universeConfig, "src/main/webapp/WEB-INF/universe.xml");
    Universe vUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(Paths.get(vConfig).toAbsolutePath().normalize()), null);
    vUniverse.startUniverse();
    new RemoteTransformEngine(Integer.parseInt(pArgs[0]), vUniverse);
    System.out.println("Remote transform engine on http://127.0.0.1:" + pArgs[0] + "/transform");
  }

}
