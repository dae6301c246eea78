/*
 * Loads the shipped universe.xml directly with UniverseLoader, with its data under a temporary
 * dataRoot, and runs jobs through its executor service. QuickJob returns its "value" prop,
 * BlockingJob saves a checkpoint and then holds its first run until released, and FlakyJob fails
 * on its first two runs. Their static flags and counter are shared between the test thread and the
 * job threads, and with other test classes that reuse these jobs. stop ends the universe and
 * clears dataRoot after each test.
 */
package eu.velvevo.core.executor;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.initapp.SystemProps;
import eu.velvevo.core.executor.IJobHandler.EJobStatus;
import eu.velvevo.core.service.executor.ISvcExecutor;
import eu.velvevo.core.universe.Universe;
import eu.velvevo.core.universe.UniverseLoader;
import eu.velvevo.src.impl.path.mini.PathMiniFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The executor service of the shipped universe: jobs run and keep their status and result, a
 * pending job comes back after a restart, a failing job is retried.
 */
public class ExecutorTest {

  @TempDir
  Path fDataRoot;

  Universe fUniverse;

  /** Ends its first run only when released, ignoring interrupts; a later run returns its checkpoint. */
  public static class BlockingJob extends JobUniverse {
    /**
     * volatile so that the job thread sees a release written by the test thread;
     * BackupServicesTest sets it as well.
     */
    public static volatile boolean sRelease;
    static volatile boolean sCheckpointSaved;

    @Override
    public String getJobSgn() {
      return "blocking";
    }

    @Override
    protected JobResult executeJob() {
      // After a restart the stored checkpoint is found and becomes the result, so the second run
      // never blocks.
      Object vCheckpoint = fJobSession.loadCheckpoint("step");
      if(vCheckpoint != null)
        return new JobResult(vCheckpoint);
      fJobSession.saveCheckpoint("step", "saved before restart");
      sCheckpointSaved = true;
      // Interrupts are swallowed, so only sRelease ends the loop; the job thread keeps running
      // after stopUniverse until a test releases it.
      while(!sRelease) {
        try {
          Thread.sleep(10);
        } catch(InterruptedException e) {
          // Stays pending through the shutdown.
        }
      }
      return new JobResult("first run");
    }
  }

  public static class QuickJob extends JobBasic {
    @Override
    public String getJobSgn() {
      return "quick";
    }

    @Override
    public JobResult call() {
      // Returns the "value" prop as the system result, which the tests read back through
      // getSystemResult.
      return new JobResult(getProps().get("value"));
    }
  }

  /** Fails on its first two runs. */
  public static class FlakyJob extends JobBasic {
    /**
     * Static and never reset, so it counts runs of every FlakyJob in the JVM; only the first two
     * runs overall fail.
     */
    static AtomicInteger sRuns = new AtomicInteger();

    @Override
    public String getJobSgn() {
      return "flaky";
    }

    @Override
    public JobResult call() throws Exception {
      if(sRuns.incrementAndGet() <= 2)
        throw new Exception("flaky failure");
      return new JobResult("ok");
    }
  }

  Universe startUniverse() throws Exception {
    SystemProps.setLocalProperty("dataRoot", fDataRoot.toString());
    // The same shipped config as TestServer.SHIPPED_CONFIG, made absolute and normalized before it
    // becomes a source node.
    Path vConfig = Paths.get("src/main/webapp/WEB-INF/universe.xml").toAbsolutePath().normalize();
    fUniverse = UniverseLoader.loadUniverse(PathMiniFactory.newNodeFromNormalizedPath(vConfig), null);
    fUniverse.startUniverse();
    return fUniverse;
  }

  @AfterEach
  void stop() {
    // Null when a test failed before startUniverse.
    if(fUniverse != null)
      fUniverse.stopUniverse();
    SystemProps.setLocalProperty("dataRoot", null);
  }

  IExecutor executor() {
    return ((ISvcExecutor) fUniverse.getService("executor")).getExecutor();
  }

  static IJobHandler waitFinished(IJobHandler pHandler) throws InterruptedException {
    // Up to 500 polls of 10 ms; the handler is returned even when unfinished, so that the caller's
    // assertions report it.
    for(int i = 0; i < 500 && !pHandler.getLastJobStatus().isFinished(); i++)
      Thread.sleep(10);
    return pHandler;
  }

  @Test
  void pendingJobIsFoundAgainAfterRestart() throws Exception {
    startUniverse();
    // Nine jobs run to completion and use up the ids before the tenth; each result is the loop
    // index, read back as a Number and compared as an int.
    for(int i = 1; i <= 9; i++) {
      QuickJob vJob = new QuickJob();
      vJob.getOrCreateProps().put("value", i);
      IJobHandler vHandler = waitFinished(executor().executeJob(vJob, Map.of("noRecovery", true)));
      assertEquals(EJobStatus.done, vHandler.getLastJobStatus());
      assertEquals(i, ((Number) vHandler.getLastTry().getResult().getSystemResult()).intValue());
    }
    // The tenth job gets the id "a" and is still pending when the server stops.
    BlockingJob.sRelease = false;
    BlockingJob.sCheckpointSaved = false;
    IJobHandler vBlocked = executor().executeJob(new BlockingJob(), null);
    assertEquals("a", vBlocked.getJobId());
    // Waits until the checkpoint is written, so that the stop falls inside the blocking loop and
    // the job file already holds the checkpoint.
    for(int i = 0; i < 500 && !BlockingJob.sCheckpointSaved; i++)
      Thread.sleep(10);
    // The job is still looping, so it stays pending in storage; sRelease is set only after the
    // stop so that the first run cannot finish before it.
    fUniverse.stopUniverse();
    BlockingJob.sRelease = true;
    // A checkpoint line cut short by an interrupted write is skipped.
    Files.writeString(fDataRoot.resolve("executor/jobs/a"), "\n{\"checkpoint\":\"cut short", StandardOpenOption.APPEND);

    // A new universe on the same dataRoot picks up pending job "a" from executor/jobs and runs it
    // again, and BlockingJob then returns its checkpoint.
    startUniverse();
    IJobHandler vRestored = waitFinished(executor().getJobById("a"));
    assertEquals(EJobStatus.done, vRestored.getLastJobStatus());
    assertEquals("saved before restart", vRestored.getLastTry().getResult().getSystemResult());
    // Id numbering carries on from storage: the next job after "a" gets "b".
    assertEquals("b", executor().executeJob(new QuickJob(), null).getJobId());
  }

  @Test
  void autoRetryRetriesAFailingJob() throws Exception {
    startUniverse();
    // With two failing runs, three tries are needed: two failed and a third that is done.
    IJobHandler vHandler = waitFinished(executor().executeJob(new FlakyJob(), Map.of("autoRetry", 2)));
    // waitFinished can return before the retries are made, so the test waits for three tries and
    // then again for the end.
    for(int i = 0; i < 500 && vHandler.getTries().size() < 3; i++)
      Thread.sleep(10);
    waitFinished(vHandler);
    assertEquals(3, vHandler.getTries().size());
    assertEquals(EJobStatus.done, vHandler.getLastJobStatus());
    assertEquals("ok", vHandler.getLastTry().getResult().getSystemResult());
    IJobFinder vFinder = executor().getAdapted(IJobFinder.class);
    // No failed job remains findable, and the flaky job is found among done jobs by its signature
    // passed as the third argument.
    assertFalse(vFinder.findJobs(EnumSet.of(EJobStatus.failed), null, null).hasNext());
    assertTrue(vFinder.findJobs(EnumSet.of(EJobStatus.done), null, "flaky").hasNext());
  }

}
