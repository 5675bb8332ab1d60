/*
 * Runs the node's external services through AutoTaskUtil, then leaves at once.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;

/**
 * An automatic node: its services run, in order, when it is passed (their withdraw when the node is
 * withdrawn); the execution does not wait.
 */
public class AutoTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected AutoTask autoTask;

    public AutoTaskActivityBehavior(AutoTask autoTask) {
        this.autoTask = autoTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        AutoTaskUtil.executeExternalInterface(autoTask, (ExecutionEntity) execution, false);
        // Leaves with leave rather than leaveByRightWay, so no multi-instance behaviour is
        // consulted here.
        leave(execution);
    }
}
