/*
 * Schedules a delayed broadcast job for the execution and moves on without waiting for it.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashMap;

import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** A broadcast (carbon copy) node: a job sends the copies to its receivers, and the execution goes on. */
public class BroadcastTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected BroadcastTask broadcastTask;

    public BroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
        this.broadcastTask = broadcastTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // Passed an empty variables map; the job is given the execution itself.
        Context.getCommandContext().getJobManager().createDelayBroadcastJob((ExecutionEntity) execution, new HashMap<>());
        // leaveByRightWay lets a multi-instance broadcast node handle this instance through its
        // multi-instance behaviour.
        leaveByRightWay(execution);
    }
}
