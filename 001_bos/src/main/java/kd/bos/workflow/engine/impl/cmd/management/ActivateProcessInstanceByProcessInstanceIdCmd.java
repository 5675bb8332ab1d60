/*
 * Activates a process instance by running the revoke-suspend command on it with a null first
 * argument. With cascade set, it goes through every execution of the instance, looks for a sub
 * process instance started from that execution, and activates each one the same way, so the whole
 * tree below is reached depth first.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;

/**
 * Activates a process instance, its dead letter jobs going back to the jobs to run again; with
 * cascade also the process instances it started (and theirs).
 */
public class ActivateProcessInstanceByProcessInstanceIdCmd implements Command<Void> {

    private final Long processInstanceId;
    private final boolean cascade;

    public ActivateProcessInstanceByProcessInstanceIdCmd(Long processInstanceId, boolean cascade) {
        this.processInstanceId = processInstanceId;
        this.cascade = cascade;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The instance itself is activated before its children are looked up.
        new RevokeSuspendProcessInstanceCmd(null, processInstanceId).execute(commandContext);
        if (cascade) {
            ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
            for (ExecutionEntity execution : executionManager.findByQueryFilters(
                    new QFilter[] {new QFilter("processinstanceid", "=", processInstanceId)})) {
                // An execution that started no sub process gives null and is passed over.
                ExecutionEntity subProcessInstance = executionManager.findSubProcessInstanceBySuperExecutionId(execution.getId());
                if (subProcessInstance != null) {
                    // Children are always activated with cascade on, so the sub processes of each
                    // level follow in turn, however deep the tree goes.
                    new ActivateProcessInstanceByProcessInstanceIdCmd(subProcessInstance.getId(), true).execute(commandContext);
                }
            }
        }
        return null;
    }
}
