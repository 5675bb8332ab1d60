/*
 * Read-only accessors for a stored task on top of TaskInfo: its own, instance and definition ids,
 * its node key, a multi-language name, its assignee and its end time.
 */
package kd.bos.workflow.engine.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * A task as kept in the history, open or done.
 */
public interface HistoricTaskInstance extends TaskInfo {

    Long getId();

    Long getProcessInstanceId();

    Long getProcessDefinitionId();

    String getTaskDefinitionKey();

    ILocaleString getName();

    Long getAssigneeId();

    Date getEndTime();
}
