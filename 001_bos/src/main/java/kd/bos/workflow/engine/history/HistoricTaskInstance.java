package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A task as kept in the history, open or done.
 */
public interface HistoricTaskInstance {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getTaskDefinitionKey();

    ILocaleString getName();

    Long getAssigneeId();

    Date getEndTime();
}
