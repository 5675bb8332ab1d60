/*
 * Declares the fields of one engine event-log entry. These are the event type, the ids of the
 * process definition, instance, execution, task and job it concerns, the job type, business key,
 * bill number, element id, a time stamp and a free-form data string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import java.util.Date;

/**
 * An entry of the engine's event log.
 */
public interface EventLogEntryEntity extends Entity {

    String getType();

    void setType(String type);

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long processDefinitionId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    Long getExecutionId();

    void setExecutionId(Long executionId);

    Long getTaskId();

    void setTaskId(Long taskId);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    String getElementId();

    void setElementId(String elementId);

    Long getJobId();

    void setJobId(Long jobId);

    String getJobType();

    void setJobType(String jobType);

    String getBillNo();

    void setBillNo(String billNo);

    Date getTimeStamp();

    void setTimeStamp(Date timeStamp);

    String getData();

    void setData(String data);

}
