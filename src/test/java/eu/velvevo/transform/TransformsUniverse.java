package eu.velvevo.transform;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.service.transform.SvcTransform;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;
import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The shipped universe on a temporary data root; transforms are run through its transform service.
 */
public class TransformsUniverse implements AutoCloseable {

  public final Universe fUniverse;

  public TransformsUniverse(Path pDataRoot) throws Exception {
    // Set before the universe is loaded; close() stops the universe and then resets it to null.
    SystemProps.setLocalProperty("dataRoot", pDataRoot.toString());
    // The path is relative to the working directory, so these tests must run from the project
    // root.
    Path vConfig = Paths.get("src/main/webapp/WEB-INF/universe.xml").toAbsolutePath().normalize();
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(vConfig), null);
    fUniverse.startUniverse();
  }

  /** Runs the transform of the query string pQs (transform=code&...) on pSrc into pRes. */
  public ITransform run(String pQs, Object pSrc, Object pRes) throws Exception {
    TfmParams vParams = TfmParams.newTfmParamsByQueryString(pQs, "UTF-8");
    ITransform vTfm = SvcTransform.getTransformMgr(fUniverse).getTransform(vParams);
    vTfm.transform(pSrc, pRes, vParams);
    return vTfm;
  }

  /** A main of the project in a new JVM on the test class path; returns its output. */
  public static String runMain(String... pArgs) throws Exception {
    // Surefire's class path when run by Maven, else this JVM's own, so the new JVM sees the test
    // classes.
    List<String> vCmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
    vCmd.addAll(List.of(pArgs));
    Process vProcess = new ProcessBuilder(vCmd).redirectErrorStream(true).start();
    // The output is read to its end before waitFor: a child that fills the pipe would otherwise
    // block forever. Stderr is merged into it.
    String vOut = new String(vProcess.getInputStream().readAllBytes());
    vProcess.waitFor();
    return vOut;
  }

  @Override
  public void close() {
    fUniverse.stopUniverse();
    SystemProps.setLocalProperty("dataRoot", null);
  }

}
