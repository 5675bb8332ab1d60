/*
 * Builds one approval task per multi-instance child execution. The participant is read from the
 * child's local participant variable, and the built task is hung under the current task of the
 * child's parent execution, so all instances group under one task. Everything else in building the
 * task comes from the audit task behaviour.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collections;
import java.util.List;

import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.calculator.CalculatorConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * A joint approval node's instance, run by the multi-instance behaviour set on it: an approval task
 * under the node's task (the task of the instance's root execution) for the participant the
 * instance runs for.
 */
public class YunzhijiaTaskActivityBehavior extends AuditTaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    public YunzhijiaTaskActivityBehavior(YunzhijiaTask yunzhijiaTask) {
        super(yunzhijiaTask);
    }

    @Override
    protected List<Long> getParticipants(DelegateExecution execution) {
        // Only the local variable is read, so each instance sees its own participant; a missing
        // variable gives a one-element list holding null.
        return Collections.singletonList((Long) execution.getVariableLocal(CalculatorConstants.PARTICIPANTVARIABLE));
    }

    @Override
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        TaskEntity task = super.buildTaskEntity(execution);
        task.setParentTaskInstance(((ExecutionEntity) execution).getParent().getCurrentTask());
        return task;
    }
}
