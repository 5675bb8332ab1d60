/*
 * Holds the execution, task, variables and assignee given at construction, and passes them
 * unchanged to the task helper's autoAudit when callback runs.
 */
package kd.bos.workflow.engine.impl.agenda.callback;

import java.util.Map;

import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Audits a task automatically once the operation that created it has finished.
 */
public class PlanAutoAuditOperationCallback implements OperationCallback {

    private final ExecutionEntity execution;
    private final TaskEntity task;
    private final Map<String, Object> variables;
    private final Long assigneeId;

    public PlanAutoAuditOperationCallback(ExecutionEntity execution, TaskEntity task, Map<String, Object> variables,
            Long assigneeId) {
        this.execution = execution;
        this.task = task;
        this.variables = variables;
        this.assigneeId = assigneeId;
    }

    @Override
    public void callback() {
        // The configuration is looked up through Context when the callback runs, not when the
        // callback is built.
        Context.getProcessEngineConfiguration().getTaskHelper().autoAudit(execution, task, variables, assigneeId);
    }
}
