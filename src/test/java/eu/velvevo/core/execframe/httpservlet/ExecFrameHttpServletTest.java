/*
 * Starts the servlet in a TestServer in each test and drives it over HTTP. The first test submits
 * a job straight to the executor service and polls until it ends. It then reads the job back
 * through GetJob and checks the 404 and 500 answers for an unknown service and an unknown action.
 * The second test writes its own universe config with an unloadable service, init properties and a
 * job storage path, and records the log text while the server starts. It then checks the logged
 * failure, a 500 answer and the storage path that was resolved.
 */
package eu.velvevo.core.execframe.httpservlet;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.log.ILogMsgHandlerAsObject;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.core.executor.ExecutorTest;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.store.ram.JobStorageRam;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.service.executor.SvcExecutor;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server start: the servlet of web.xml on the shipped universe, over HTTP.
 */
public class ExecFrameHttpServletTest {

  @TempDir
  Path fDataRoot;

  TestServer fServer;

  @AfterEach
  void stop() throws Exception {
    // Each test must assign fServer, since close is called on it here; close also stops Jetty and
    // clears dataRoot.
    fServer.close();
  }

  HttpResponse<String> get(String pPathAndQuery) throws Exception {
    return fServer.get(pPathAndQuery);
  }

  @Test
  void answersADeclaredServiceAndErrorsOnUnknownOnes() throws Exception {
    fServer = new TestServer(fDataRoot, TestServer.SHIPPED_CONFIG);
    ExecutorTest.QuickJob vJob = new ExecutorTest.QuickJob();
    vJob.getOrCreateProps().put("value", "hello");
    IJobHandler vHandler = ((ISvcExecutor) fServer.getUniverse().getService("executor")).getExecutor().executeJob(vJob, null);
    // Polls every 10 ms at most 500 times, about 5 s, and goes on even if the job is unfinished so
    // that the assertions below report it.
    for(int i = 0; i < 500 && !vHandler.getLastJobStatus().isFinished(); i++)
      Thread.sleep(10);

    HttpResponse<String> vResp = get("/svc/executor?cdaction=GetJob&param=" + vHandler.getJobId());
    assertEquals(200, vResp.statusCode());
    // The pattern pins id "1", the only job stored under this fresh data root, the signature
    // "quick", one try with status done, and the "value" prop returned as the "system" result.
    assertTrue(vResp.body().matches("\\{\"id\":\"1\",\"jobSgn\":\"quick\",.*\"tries\":\\[\\{.*\"status\":\"done\",.*\"result\":\\{\"system\":\"hello\"\\}\\}\\]\\}"), vResp.body());

    vResp = get("/svc/unknown?cdaction=GetJob");
    assertEquals(404, vResp.statusCode());
    assertTrue(vResp.body().contains("Service 'unknown' unknown."), vResp.body());

    vResp = get("/svc/executor?cdaction=Unknown");
    assertEquals(500, vResp.statusCode());
    assertTrue(vResp.body().contains("Dialog action unknown : 'Unknown'"), vResp.body());

    // The server goes on, and GetJob is the default action.
    assertEquals(200, get("/svc/executor?param=1").statusCode());
  }

  @Test
  void loadingReadsInitPropertiesAndLogsErrors() throws Exception {
    Path vConfig = fDataRoot.resolve("universe.xml");
    // The first service names a class that cannot be found. The second jobsRoot entry has
    // ifEmpty='true', and the last assertion shows it does not replace the first value. The
    // pending jobs path joins {jobsRoot} with the user.name system property.
    Files.writeString(vConfig, "<universe><service type='no.such.Loader' code='x'><child/></service>"
        + "<initProperty key='jobsRoot' value='" + fDataRoot + "/jobs'/>"
        + "<initProperty key='jobsRoot' value='elsewhere' ifEmpty='true'/>"
        + "<service type='eu.velvevo.core.service.executor.SvcExecutorLoader' code='executor'>"
        + "<executor type='eu.velvevo.core.executor.ExecutorLocal'/>"
        + "<jobStorage type='eu.velvevo.core.executor.store.ram.JobStorageRam'><fsStorage pendingJobsPath='{jobsRoot}/{user.name}'/></jobStorage>"
        + "</service></universe>");
    List<String> vLogged = new ArrayList<>();
    ILogMsgHandlerAsObject vHandler = (pMsg, pText) -> vLogged.add(pText);
    // The subscription covers only the server start, so only messages from loading the universe
    // are caught; finally removes it even if the start throws.
    LogMgr.subscribeAsObject(vHandler, false);
    try {
      fServer = new TestServer(fDataRoot, vConfig.toString());
    } finally {
      LogMgr.unsubscribeAsObject(vHandler, false);
    }
    // The failed service is logged with its ClassNotFoundException, not thrown, so the server
    // still starts and the next requests are answered.
    assertTrue(vLogged.stream().anyMatch(t -> t.contains("Loading 'service' of type 'no.such.Loader' failed.") && t.contains("ClassNotFoundException")), vLogged.toString());
    assertEquals(500, get("/svc/executor?param=1").statusCode());
    SvcExecutor vExecutor = (SvcExecutor) fServer.getUniverse().getService("executor");
    // Expected path: the temp root plus "jobs" from the first initProperty, then the user name,
    // e.g. <root>/jobs/<user>.
    assertEquals(fDataRoot.resolve("jobs").resolve(System.getProperty("user.name")), ((JobStorageRam) vExecutor.getJobStorage()).getPendingJobsPath());
  }

}
