/*
 * An agenda step that runs only a node's behaviour for an execution already entered into it. It
 * checks that the element is a flow node whose behaviour is an ActivityBehavior, and throws an
 * engine error otherwise. It then either schedules an async execute-behavior job or calls the
 * behaviour at once.
 */
package kd.bos.workflow.engine.impl.agenda;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs the behaviour of the node the execution stands on, without its start listeners (they have
 * run already). Unless synchronous, an asynchronous node leaves it to an execute-behavior job.
 */
public class ExecuteBehaviorOperation extends AbstractOperation {

    protected boolean synchronous;

    public ExecuteBehaviorOperation(CommandContext commandContext, ExecutionEntity execution, boolean synchronous) {
        super(commandContext, execution);
        this.synchronous = synchronous;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        // Both an element that is not a node and a node with no such behaviour fail here.
        if (!(currentFlowElement instanceof FlowNode)
                || !(((FlowNode) currentFlowElement).getBehavior() instanceof ActivityBehavior)) {
            throw new WFException(WFErrorCode.engineError(), "execution " + execution.getId()
                    + " stands on an element without behaviour: " + execution.getCurrentActivityId());
        }
        FlowNode flowNode = (FlowNode) currentFlowElement;
        // With synchronous true the behaviour runs now even on an async node; the node's exclusive
        // flag goes to the job.
        if (!synchronous && flowNode.isAsynchronous()) {
            JobEntity job = commandContext.getJobManager().createAsyncExecuteBehaviorJob(execution, flowNode.isExclusive());
            commandContext.getJobManager().scheduleAsyncJob(job);
            return;
        }
        ((ActivityBehavior) flowNode.getBehavior()).execute(execution);
    }
}
