/*
 * Keeps the record of one job: its id, creator, creation time, optional planned time, execution
 * options and an ordered list of attempts. Each attempt moves from waiting to pending to done or
 * failed. A caller opens an attempt with newTry, marks it running with tryWorking and closes it
 * with tryEnded; newTry refuses while the last attempt is still pending. Status queries read the
 * last attempt and fall back to planned or waiting when there is none. toJson writes the job
 * fields and then every attempt in order, and JobTry.initFromJson rebuilds one attempt from such
 * an object.
 */
package eu.velvevo.core.executor.store;

import static eu.velvevo.core.executor.IJobHandler.EJobStatus.*;

import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.core.executor.IJob;
import eu.velvevo.core.executor.IJobHandler;
import eu.velvevo.core.executor.JobResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JobHandler implements IJobHandler.IJobHandlerInternal {

  public static final String JSONKEY_id      = "id";
  public static final String JSONKEY_jobSgn  = "jobSgn";
  public static final String JSONKEY_created = "created";
  public static final String JSONKEY_createdBy = "createdBy";
  public static final String JSONKEY_planned = "planned";
  public static final String JSONKEY_tries   = "tries";
  public static final String JSONKEY_started = "started";
  public static final String JSONKEY_by = "by";
  public static final String JSONKEY_status = "status";
  public static final String JSONKEY_finished = "finished";
  public static final String JSONKEY_result   = "result";
  public static final String JSONKEY_error = "error";

  protected String fId;

  protected IJob fJob;
  protected Map<String,Object> fExecOptions;
  protected long fCreated;
  protected String fCreatedBy;
  protected long fPlanned;
  /**
   * Attempts in creation order: the last element is the current attempt read by getLastTry,
   * getLastJobStatus and getLastFinished, and the first one gives getFirstStarted.
   */
  protected List<JobTry> fTries = new ArrayList<>();
  
  /**
   * Non-static so that getJobHandler can return the enclosing handler, which the handler's
   * tryWorking and tryEnded assert against.
   */
  public class JobTry implements IJobTry {

    protected long fStarted;
    protected long fFinished;
    protected String fLaunchedBy;
    protected EJobStatus fTryStatus;
    protected JobResult fReport;
    protected String fError;

    /**
     * The start time is stamped when the attempt is created, not when tryWorking runs.
     */
    public JobTry(String pBy) {
      fLaunchedBy = pBy;
      fStarted = System.currentTimeMillis();
      fTryStatus = waiting;
    }

    @Override
    public IJobHandler getJobHandler() {
      return JobHandler.this;
    }
    
    @Override
    public long getStarted() {
      return fStarted;
    }

    @Override
    public long getFinished() {
      return fFinished;
    }
    
    
    @Override
    public EJobStatus getTryStatus() {
      return fTryStatus;
    }
    
    @Override
    public JobResult getResult() {
      return fReport;
    }

    @Override
    public String getErrorMessage() {
      return fError;
    }

    @Override
    public String getLaunchedBy() {
      return fLaunchedBy;
    }
    
    public void toJson(IJsonSerializer pSerializer) {
      pSerializer.startObject();
      toJsonFields(pSerializer);
      pSerializer.endObject();
    }
    
    protected void toJsonFields(IJsonSerializer pSerializer) {
      pSerializer.key(JSONKEY_started).valNumber(getStarted());
      if(getLaunchedBy() != null)
        pSerializer.key(JSONKEY_by).valString(getLaunchedBy());
      pSerializer.key(JSONKEY_status).val(getTryStatus());
      // fFinished stays 0 until tryEnded runs, so an attempt that has not ended leaves out the
      // finished key.
      if(getFinished() > 0) {
        pSerializer.key(JSONKEY_finished).valNumber(getFinished());
      }
      if(getResult() != null)
        pSerializer.key(JSONKEY_result).val(getResult());
      if(getErrorMessage() != null)
        pSerializer.key(JSONKEY_error).valString(getErrorMessage());
    }
    
    /**
     * The status must be present and match an EJobStatus name, or valueOf throws. A result is read
     * only for done and an error only for failed, which mirrors the split in tryEnded. The
     * launcher name is not read here; the caller passes it to the constructor.
     */
    public void initFromJson(Map<String,Object> pObj) {
      fStarted = ObjectConverter.getLong(pObj.get(JSONKEY_started));
      fTryStatus = EJobStatus.valueOf((String) pObj.get(JSONKEY_status));
      fFinished = ObjectConverter.getLong(pObj.get(JSONKEY_finished));
      switch (fTryStatus) {
        case done :
          fReport = new JobResult(null);
          fReport.initFromJson((Map<String,Object>) pObj.get(JSONKEY_result));
          break;
        case failed :
          fError = (String) pObj.get(JSONKEY_error);
          break;
        default :
          break;
      }
    }

    protected void tryWorking() {
      assert fTryStatus == waiting;
      fTryStatus = pending;
    }
    
    /**
     * A non-null error message wins: the status becomes failed and pResult is dropped. Otherwise
     * the result is stored, even if null, and the status becomes done. The finish time is stamped
     * in both cases.
     */
    protected void tryEnded(JobResult pResult, String pErrorMessage) {
      assert fTryStatus == pending || fTryStatus == waiting;
      if(pErrorMessage != null) {
        fError = pErrorMessage;
        fTryStatus = failed;
      }
      else {
        fReport = pResult;
        fTryStatus = done;
      }
      fFinished = System.currentTimeMillis();
    }
  }
  
  protected JobHandler() {}
  
  public JobHandler(String pId, IJob pJob, Map<String, Object> pOptions, String pByUser) {
    fId = pId;
    fJob = pJob;
    fExecOptions = pOptions;
    fCreatedBy = pByUser;
    fCreated = System.currentTimeMillis();
    // -1 means not planned: getLastJobStatus then reports waiting instead of planned, and
    // toJsonFields omits the planned key.
    fPlanned = -1;
  }
  
  public JobHandler(String pId, IJob pJob, Map<String,Object> pOptions, String pByUser, long pPlanned){
    this(pId, pJob, pOptions, pByUser);
    fPlanned = pPlanned;
  }

  @Override
  public String getJobId() {
    return fId;
  }
  
  @Override
  public IJob getJob() {
    return fJob;
  }
  
  @Override
  public Map<String, Object> getExecuteOptions() {
    return fExecOptions;
  }
  
  
  @Override
  public long getCreated() {
    return fCreated;
  }
  
  @Override
  public String getCreatedBy() {
    return fCreatedBy;
  }
  
  @Override
  public long getFirstStarted() {
    if(fTries.isEmpty()) return -1;
    return fTries.get(0).getStarted();
  }
  
  @Override
  public long getLastFinished() {
    // Gives 0 while the last attempt has not ended, because fFinished is only set by tryEnded.
    if(fTries.isEmpty()) return -1;
    return fTries.get(fTries.size()-1).getFinished();
  }
  
  @Override
  public IJobTry getLastTry() {
    if(fTries.isEmpty()) return null;
    return fTries.get(fTries.size()-1);
  }
  
  @Override
  public EJobStatus getLastJobStatus() {
    // With no attempts the status comes from fPlanned: -1 gives waiting, and any other value gives
    // planned.
    if(fTries.isEmpty()) return fPlanned == -1 ? waiting : planned;
    return fTries.get(fTries.size()-1).getTryStatus();
  }
  
  @Override
  public int getAutoRetries() {
    if(fExecOptions != null) {
      Object vOpt = fExecOptions.get("autoRetry");
      if(vOpt != null) {
        // Capped at 10, so an autoRetry of 25 yields 10. Missing options or a missing key yield 0.
        return Math.min(10, ObjectConverter.getInt(vOpt));
      }
    }
    return 0;
  } 
  
  @Override
  public long getPlanned() {
    return fPlanned;
  }
  
  @Override
  public List<IJobTry> getTries() {
    // The double cast hands out the internal list itself, so changes made through it reach this
    // handler.
    return (List<IJobTry>)(List<?>)fTries;
  }

  @Override
  public void toJson(IJsonSerializer pSerializer) {
    pSerializer.startObject();
    toJsonFields(pSerializer);
    pSerializer.endObject();
  }
  
  protected void toJsonFields(IJsonSerializer pSerializer) {
    pSerializer.key(JSONKEY_id).valString(getJobId());
    if(fJob.getJobSgn() != null) {
      pSerializer.key(JSONKEY_jobSgn).valString(fJob.getJobSgn());
    }
    pSerializer.key(JSONKEY_created).valNumber(getCreated());
    pSerializer.key(JSONKEY_createdBy).valString(getCreatedBy());
    if(getPlanned() != -1) {
      pSerializer.key(JSONKEY_planned).valNumber(getPlanned());
    }
    pSerializer.key(JSONKEY_tries).startArray();
    for (int i = 0; i < fTries.size(); i++) {
      fTries.get(i).toJson(pSerializer);
    }
    pSerializer.endArray();
  }

  /**
   * Returns null while the last attempt is pending, so two attempts cannot run at once; a last
   * attempt that is waiting, done or failed lets a new one be added. The lock on fTries is shared
   * with tryEnded.
   */
  public IJobTry newTry(String pBy) {
    synchronized(fTries) {
      if(getLastJobStatus() == pending) {
        return null;
      }
      JobTry vNew = newTryMethod(pBy);
      fTries.add(vNew);
      return vNew;
    }
  }

  public void tryWorking(IJobTry pJobTry) {
    assert pJobTry.getJobHandler() == this;
    ((JobTry)pJobTry).tryWorking();
  }

  public void tryEnded(IJobTry pJobTry, JobResult pResult, String pErrorMessage) {
    synchronized(fTries) {
      assert pJobTry.getJobHandler() == this;
      ((JobTry)pJobTry).tryEnded(pResult, pErrorMessage);
    }
  }

  /**
   * Hook that lets subclasses supply their own JobTry subclass to newTry.
   */
  protected JobTry newTryMethod(String pBy) {
    return new JobTry(pBy);
  }
}
