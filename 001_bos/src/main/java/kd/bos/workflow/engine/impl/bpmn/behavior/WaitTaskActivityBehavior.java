/*
 * Holds an execution at a wait node until a time is reached or an event arrives. execute chooses
 * one of three ways from the node's timing model: a timer job, an event consumed at once, or an
 * event subscription. trigger, called when the wait ends, sends the execution on by the same leave
 * used for an event already present.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.timing.TimingModelUtil;
import kd.bos.workflow.engine.timing.WaitTaskTimingProcessor;

/**
 * A waiting node: a delay or timing waits on a stored timer job, which triggers the execution on when its
 * timing is reached; an event waits on a "waitevent" subscription, or takes an event sent before the node
 * was reached; without timing it passes.
 */
public class WaitTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected WaitTask waitTask;

    public WaitTaskActivityBehavior(WaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        TimingModel timingModel = waitTask.getTimingModel();
        // With no timing model the node passes at once.
        if (timingModel == null) {
            leave(execution);
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // Any type other than "event" counts as time-based and goes to the timing utility with the
        // wait-task processor type, which triggers the execution later.
        if (!"event".equals(timingModel.getType())) {
            TimingModelUtil.asyncExecuteByTime(timingModel, WaitTaskTimingProcessor.TYPE, commandContext, executionEntity);
        } else if (new DelayBroadcastJobHandler().consumeDelayBroadcastJob(commandContext, executionEntity, waitTask)) {
            leaveByRightWay(execution);
        } else {
            // Otherwise the execution waits on a subscription under the node id for the model's
            // event, until trigger is called.
            commandContext.getEventSubscriptionEntityManager().insertWaitEventSubscription("waitevent", executionEntity,
                    waitTask.getId(), timingModel.getEvent());
        }
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        leaveByRightWay(execution);
    }
}
