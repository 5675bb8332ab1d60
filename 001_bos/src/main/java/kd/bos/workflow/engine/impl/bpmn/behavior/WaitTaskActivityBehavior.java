package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Date;

import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/** A waiting node: a timer job triggers the execution on when its timing is reached; without timing it passes. */
public class WaitTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected WaitTask waitTask;

    public WaitTaskActivityBehavior(WaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        Date dueDate = waitTask.getTimingModel() == null ? null : TimingModelUtil.getExpiredTime(waitTask.getTimingModel());
        if (dueDate == null) {
            leave(execution);
            return;
        }
        Context.getCommandContext().getJobManager().createTimingModelTimerJob(null, (ExecutionEntity) execution, dueDate);
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leaveByRightWay(execution);
    }
}
