/*
 * Runs an embedded sub-process by parking the arriving execution and starting one child at the
 * sub-process's start event. The child continues through the agenda, and the parent's leave is
 * left to the end of the last branch inside.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * An embedded sub-process: a child execution starts at its start event; the execution of the
 * sub-process waits and leaves when the last branch inside it ends.
 */
public class SubProcessActivityBehavior extends AbstractBpmnActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected SubProcess subProcess;

    public SubProcessActivityBehavior(SubProcess subProcess) {
        this.subProcess = subProcess;
    }

    @Override
    public void execute(DelegateExecution execution) {
        StartEvent start = null;
        // Only the first start event returned is used; the loop stops after it.
        for (FlowElement element : subProcess.findFlowElementsOfType(StartEvent.class, false)) {
            start = (StartEvent) element;
            break;
        }
        // A sub-process with no start event is passed over at once.
        if (start == null) {
            leave(execution);
            return;
        }
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // The parent is made inactive, so it only waits while the child runs.
        executionEntity.setActive(false);
        ExecutionEntity child = Context.getCommandContext().getExecutionEntityManager().createChildExecution(executionEntity);
        child.setCurrentFlowElement(start);
        // The child is planned on the agenda rather than run directly, so it continues after the
        // current operation.
        Context.getAgenda().planContinueProcessOperation(child);
    }
}
