/*
 * Immutable pair of a task and its execution type, both fixed at construction.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** What an instance of a parallel multi-instance activity reports to its root when its task has arrived: the task and how it was handled. */
public class ChildInstanceReport {

    private final TaskEntity task;
    private final String executionType;

    public ChildInstanceReport(TaskEntity task, String executionType) {
        this.task = task;
        this.executionType = executionType;
    }

    public TaskEntity getTask() {
        return task;
    }

    public String getExecutionType() {
        return executionType;
    }
}
