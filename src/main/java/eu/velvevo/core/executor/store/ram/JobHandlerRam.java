/*
 * Adds file persistence to JobHandler. initStore writes the job as a single JSON line holding the
 * job fields, the execution options, the job class name and the job data, followed by a
 * zero-padded 10-digit length of that JSON. addCheckpoint appends a line in the same format
 * holding the whole checkpoint map, so each checkpoint line supersedes the earlier ones.
 * loadPendingJob reads such a file back, ignores lines whose length suffix does not match, and
 * keeps the last intact checkpoint. The writer opened by addCheckpoint stays open until close, or
 * until a tryEnded call with no retry, which also deletes the file and the data directory.
 */
package eu.velvevo.core.executor.store.ram;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.commons.util.lang.TunneledException;
import eu.velvevo.commons.util.path.PathUtils;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.JobResult;
import eu.velvevo.core.executor.store.JobHandler;

import java.io.BufferedReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobHandlerRam extends JobHandler {

  public static final String JSONKEY_jobClass   = "jobClass";
  public static final String JSONKEY_jobDatas   = "jobDatas";
  public static final String JSONKEY_execOptions = "execOptions";


  
  protected Path fPathStore;
  protected Path fPathDatas;
  protected JobStorageRam fJobStorage;
  protected Writer fWriter;
  protected Map<String, Object> fCheckPoints;
  
  /**
   * The first line must hold the job and later lines are checkpoints; a torn final write fails the
   * integrity check and is skipped. The data directory is attached only if it already exists on
   * disk. Any exception is logged and gives null.
   */
  public static JobHandlerRam loadPendingJob(JobStorageRam pJobstorage, Path pPath) {
    try {
      JobHandlerRam vResult = new JobHandlerRam();
      try (BufferedReader vReader = Files.newBufferedReader(pPath, StandardCharsets.UTF_8)) {
        String vJobLine = vReader.readLine();
        if(checkLineIntergrity(vJobLine)){
          // The substring strips the 10-character length suffix before parsing.
          Map<String, Object> vJobObj = (Map<String, Object>) new JsonParser().parseValue(vJobLine.substring(0, vJobLine.length() - LENGTHLINE_SIZE));
          vResult.initFromJson(pJobstorage, vJobObj);
          vResult.fPathStore = pPath;
        }
        else {
          LogMgr.publishException(new ScException(), "Fail to load pending job : " + pPath);
        }
        String vCheckPointLine = null;
        // Each checkpoint line holds the full map, so a later intact line simply replaces an
        // earlier one.
        for (String vLine = vReader.readLine(); vLine != null; vLine = vReader.readLine()) {
          if(checkLineIntergrity(vLine)){
            vCheckPointLine = vLine;
          }
        }
        if(vCheckPointLine != null) {
          vResult.fCheckPoints = (Map<String, Object>) new JsonParser().parseValue(vCheckPointLine.substring(0, vCheckPointLine.length() - LENGTHLINE_SIZE));
        }
      }
      if(pJobstorage.fPendingJobsPath != null) {
        Path vPathDatas = pJobstorage.fPendingJobsPath.resolve("datas").resolve(vResult.getJobId());
        if(Files.exists(vPathDatas)) {
          vResult.fPathDatas = vPathDatas;
        }
      }
      return vResult;
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Fail to load pending job : " + pPath);
      return null;
    }
  }
  
  /**
   * Width of the length suffix, shared by appendLenToLine and checkLineIntergrity.
   */
  protected static int LENGTHLINE_SIZE = 10;
  
  /**
   * Pads with leading zeros to 10 digits, so 57 becomes 0000000057. A non-negative int has at most
   * 10 digits, so the suffix always has that exact width.
   */
  protected static void appendLenToLine(Writer pWriter, int pLen) throws IOException {
    // Alors oui c'est pas beau mais bon...
    String vLen = Integer.toString(pLen);
    for (int i = vLen.length(); i < LENGTHLINE_SIZE; i++) {
      pWriter.write('0');
    }
    pWriter.write(vLen);
  }
  
  /**
   * A line is intact when its last 10 characters give the length of what precedes them, e.g. a
   * 67-char line ending in 0000000057. A non-numeric tail returns false.
   */
  protected static boolean checkLineIntergrity(String pLine) {
    if(pLine.length() < LENGTHLINE_SIZE) return false;
    int vLen;
    try {
      vLen = Integer.parseInt(pLine.substring(pLine.length() - LENGTHLINE_SIZE, pLine.length()));
    }
    catch (NumberFormatException e) {
      return false;
    }
    return vLen + LENGTHLINE_SIZE == pLine.length();
  }


  /**
   * Counts the characters that pass through it, so the JSON length can be appended afterwards.
   * Each override writes straight to out rather than to super, so a character is counted once.
   */
  protected static class Counter extends FilterWriter {
    protected int fCount;
    public Counter(Writer pSub) {
      super(pSub);
    }


    @Override
    public void write(char[] pCbuf, int pOff, int pLen) throws IOException {
      fCount += pLen;
      out.write(pCbuf, pOff, pLen);
    }

    @Override
    public void write(String pStr) throws IOException {
      fCount += pStr.length();
      out.write(pStr);
    }

    @Override
    public void write(char[] pCbuf) throws IOException {
      fCount += pCbuf.length;
      out.write(pCbuf);
    }

    @Override
    public void write(int pC) throws IOException {
      fCount++;
      out.write(pC);
    }

    @Override
    public void write(String pStr, int pOff, int pLen) throws IOException {
      fCount += pLen;
      out.write(pStr, pOff, pLen);
    }

    
    public int getCount() {
      return fCount;
    }
  }
  
  protected JobHandlerRam() {}
    
  public JobHandlerRam(JobStorageRam pJobStrage, String pId, IJob pJob, Map<String, Object> pOptions, String pByUser) {
    super(pId, pJob, pOptions, pByUser);
    fJobStorage = pJobStrage;
  }
  

  public Object getCheckpoint(String pKey) {
    if(fCheckPoints == null) return null;
    return fCheckPoints.get(pKey);
  }
  
  /**
   * Does nothing until a store path exists, set by initStore or loadPendingJob. The whole map is
   * rewritten each time. A write failure is only logged, and the in-memory map still keeps the new
   * entry.
   */
  public synchronized void addCheckpoint(String pKey, Object pState) {
    if(fPathStore == null) return;
    if(fCheckPoints == null) fCheckPoints = new HashMap<>(); 
    fCheckPoints.put(pKey, pState);
    try {
      if(fWriter == null) {
        fWriter = Files.newBufferedWriter(fPathStore, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
      }
      // The line written by initStore has no trailing newline, so each checkpoint starts its own
      // line here.
      fWriter.write('\n');
      // The Counter wraps only the JSON, so the count leaves out the newline and the suffix, which
      // is what checkLineIntergrity expects.
      Counter vCounter = new Counter(fWriter);
      JsonSerializer vJson = new JsonSerializer(vCounter);
      vJson.valObject(fCheckPoints);
      appendLenToLine(fWriter, vCounter.getCount());
      fWriter.flush();
    }
    catch (Exception e) {
      LogMgr.publishException(e, "Fail to add job checkpoint in " + fPathStore);
    }
  }
  
  public synchronized void close() {
    if(fWriter != null) {
      try {
        fWriter.close();
      }
      catch (IOException e1) {
        LogMgr.publishException(e1);
      }
      fWriter = null;
    }
  }

  
  /**
   * When pWillRetry is true, the file and the writer stay in place for the next attempt. Otherwise
   * the writer is closed and the store file and the data directory are deleted, even if
   * super.tryEnded throws, since the cleanup runs in finally.
   */
  public synchronized void tryEnded(boolean pWillRetry, IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    try {
      super.tryEnded(pJobTry, pResult, pErrorMessage);
    }
    finally {
      if(!pWillRetry) {
        if(fWriter != null) {
          try {
            fWriter.close();
          }
          catch (IOException e1) {
            LogMgr.publishException(e1);
          }
          finally {
            fWriter = null;
          }
        }
        if(fPathStore != null) {
          try {
            Files.delete(fPathStore);
          }
          catch (IOException e1) {
            LogMgr.publishException(e1);
          }
        }
        deleteDatas();
      }
    }
  }
  
  
  /**
   * The file is opened without options, so an existing file is truncated. Failures are rethrown
   * wrapped, unlike addCheckpoint, which only logs them.
   */
  public void initStore(Path pStore) {
    try {
      fPathStore = pStore;
      try (Writer vWriter = Files.newBufferedWriter(fPathStore, StandardCharsets.UTF_8)) {
        //Init de l'objet out....
        Counter vBuf = new Counter(vWriter);
        JsonSerializer vJson = new JsonSerializer(vBuf);
        vJson.startObject();
        toJsonFields(vJson);
        vJson.key(JSONKEY_execOptions).val(fExecOptions);
        vJson.key(JSONKEY_jobClass).valString(fJob.getClass().getName());
        vJson.key(JSONKEY_jobDatas);
        fJob.writeJson(vJson);
        vJson.endObject();
        appendLenToLine(vWriter, vBuf.getCount());
      }
    }
    catch (Exception e) {
      throw TunneledException.wrap(e);
    }
  }
 

  @SuppressWarnings("unchecked")
  protected void initFromJson(JobStorageRam pJobStorage, Map<String, Object> pJobObj) throws Exception {
    fJobStorage = pJobStorage;
    fId = (String) pJobObj.get(JSONKEY_id);
    fCreated = ObjectConverter.getLong(pJobObj.get(JSONKEY_created));
    fCreatedBy = (String) pJobObj.get(JSONKEY_createdBy);
    // "planned" is only serialized when the job is planned.
    Object vPlanned = pJobObj.get(JSONKEY_planned);
    fPlanned = vPlanned != null ? ObjectConverter.getLong(vPlanned) : -1;
    fExecOptions = (Map<String, Object>) pJobObj.get(JSONKEY_execOptions);
    String vJobClass = (String) pJobObj.get(JSONKEY_jobClass);
    // The class named in the file needs a no-argument constructor that newInstance can call.
    fJob = (IJob) Class.forName(vJobClass).newInstance();
    fJob.initFromJson((Map<String, Object>) pJobObj.get(JSONKEY_jobDatas));
    List<Map<String, Object>> vTries = (List<Map<String, Object>>) pJobObj.get(JSONKEY_tries);
    if (vTries != null) {
      for (Map<String, Object> vTryObj : vTries) {
        // The launcher name goes to the constructor because JobTry.initFromJson does not read it;
        // the start time set by the constructor is then overwritten from the JSON.
        JobTry vNewTry = new JobTry((String) vTryObj.get(JSONKEY_by));
        vNewTry.initFromJson(vTryObj);
        fTries.add(vNewTry);
      }
    }
  }
  
  public JobStorageRam getJobStorage() {
    return fJobStorage;
  }
  
  /**
   * Chosen lazily and cached: datas/<id> under the pending-jobs path when the storage has one (not
   * created here), otherwise a new temporary directory. deleteDatas clears the cache.
   */
  public synchronized Path getDatasRoot() {
    if(fPathDatas == null) {
      if(fJobStorage.fPendingJobsPath != null) {
        fPathDatas = fJobStorage.fPendingJobsPath.resolve("datas").resolve(fId);
      }
      else {
        try {
          fPathDatas = Files.createTempDirectory("scJobsDatas_" + fId);
        }
        catch (IOException e) {
          throw TunneledException.wrap(e);
        }
      }
    }
    return fPathDatas;
  }
  
  protected void deleteDatas() {
    if(fPathDatas != null) {
      try {
        if(Files.exists(fPathDatas)) {
          PathUtils.deletePath(fPathDatas);
        }
        // The path is cleared only after a successful delete, so after a failure a later call can
        // try again.
        fPathDatas = null;
      }
      catch (Exception e) {
        LogMgr.publishException(e, "Cleanup job datas files failed : "+fPathDatas, ILogMsg.LogType.Warning);
      }
    }
  }
}
