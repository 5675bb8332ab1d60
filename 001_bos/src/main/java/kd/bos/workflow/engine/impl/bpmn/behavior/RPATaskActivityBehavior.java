/*
 * Starts a robot process for an RPA node without finishing the node. execute only queues a start
 * job for the execution, and the execution stays at the node until trigger is called, which sends
 * it on through leaveByRightWay.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.RPATask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/** A robot (RPA) node: a job starts the robot process; the execution waits until it reports back. */
public class RPATaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected RPATask rpaTask;

    public RPATaskActivityBehavior(RPATask rpaTask) {
        this.rpaTask = rpaTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // No leave call follows the job, so the execution stays at this node until trigger is
        // called.
        Context.getCommandContext().getJobManager().createStartRPAProcessJob((ExecutionEntity) execution);
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // The signal name and data are not read; any trigger moves the node on.
        leaveByRightWay(execution);
    }
}
