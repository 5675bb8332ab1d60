/*
 * Declares what a job executor reads and writes on one job record: the execution, process
 * instance, definition and node it belongs to; the handler type and configuration that pick the
 * code to run; and its lock, retry, timing and outcome state. It combines AbstractJobEntity with
 * Job and restates several of Job's getters with identical signatures, so one implementation
 * serves both views. The business trace number, creation date and backing DynamicObject have
 * getters only, so callers cannot change them through this interface.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;

/**
 * A job as the job executor handles it, whichever table it lives in (workflow jobs and event-center
 * jobs): what to run (handler type and configuration), for which execution, and its run state.
 */
public interface ExecuteJob extends AbstractJobEntity, Job {

    Long getId();

    void setId(Long id);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    Long getSrcJobId();

    void setSrcJobId(Long srcJobId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getElementId();

    void setElementId(String elementId);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);

    String getExecutor();

    void setExecutor(String executor);

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    String getJobHandlerType();

    void setJobHandlerType(String jobHandlerType);

    String getJobType();

    void setJobType(String jobType);

    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    String getOperation();

    void setOperation(String operation);

    String getRepeat();

    void setRepeat(String repeat);

    String getRootTraceNo();

    void setRootTraceNo(String rootTraceNo);

    String getSource();

    void setSource(String source);

    String getState();

    void setState(String state);

    Date getDuedate();

    void setDuedate(Date duedate);

    Date getEndTime();

    void setEndTime(Date endTime);

    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

    /**
     * Primitive long, so an implementation cannot report a missing duration as null.
     */
    long getDuration();

    void setDuration(long duration);

    /**
     * Same signature as Job.getRetries; a primitive int, so a count is always returned.
     */
    int getRetries();

    void setRetries(int retries);

    /**
     * A primitive flag kept alongside the state string and the exception message.
     */
    boolean isSuccess();

    void setSuccess(boolean success);

    String getBizTraceNo();

    Date getCreateDate();

    /**
     * The only accessor returning the platform data entity rather than a single field value.
     */
    DynamicObject getDynamicObject();
}
