/*
 * Declares the getter and setter pairs shared by all job kinds. These cover lock state, the owning
 * execution, process instance and definition, retries, and business context. They also cover due
 * date and repeat, handler type and configuration, and run bookkeeping such as executor, success,
 * end time, duration and state. Only data access is declared, with no behaviour attached.
 */
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Date;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * The fields every job keeps, whatever table it is in (job, timer job, dead letter job).
 */
public interface AbstractJobEntity extends Entity {

    String getJobType();

    void setJobType(String jobType);

    /**
     * Lock owner and expiration are plain values with a getter and a setter each; any test of a
     * lock against them is the caller's to make.
     */
    Date getLockExpirationTime();

    void setLockExpirationTime(Date lockExpirationTime);

    boolean isExclusive();

    void setExclusive(boolean exclusive);

    String getLockOwnerId();

    void setLockOwnerId(String lockOwnerId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    /**
     * Retries is a primitive int, so a job never reports a missing count, only a number.
     */
    int getRetries();

    void setRetries(int retries);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getOperation();

    void setOperation(String operation);

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);

    Date getDuedate();

    void setDuedate(Date duedate);

    String getRepeat();

    void setRepeat(String repeat);

    String getJobHandlerType();

    void setJobHandlerType(String jobHandlerType);

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    Date getCreateDate();

    void setCreateDate(Date createDate);

    Date getModifyDate();

    void setModifyDate(Date modifyDate);

    String getElementId();

    void setElementId(String elementId);

    Long getSrcJobId();

    void setSrcJobId(Long srcJobId);

    String getRootTraceNo();

    void setRootTraceNo(String rootTraceNo);

    String getExecutor();

    void setExecutor(String executor);

    boolean isSuccess();

    void setSuccess(boolean success);

    Date getEndTime();

    void setEndTime(Date endTime);

    /**
     * Duration is a primitive long while end time is a nullable Date, and nothing here ties the
     * two together.
     */
    long getDuration();

    void setDuration(long duration);

    String getState();

    void setState(String state);

    String getSource();

    void setSource(String source);

    /** The type of the process the job belongs to (the lists leave business flows out by it). */
    String getProcessType();

    void setProcessType(String processType);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    Long getOrgUnitId();

    void setOrgUnitId(Long orgUnitId);

    Long getOrgViewId();

    void setOrgViewId(Long orgViewId);
}
