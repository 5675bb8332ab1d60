package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Leaves the current flow node: runs its end listeners and takes each outgoing sequence flow whose
 * condition holds (all of them when conditions are not evaluated), the default flow when none
 * holds. The execution goes on along the first flow; each further flow gets a new child execution
 * of the same parent.
 */
public class TakeOutgoingSequenceFlowsOperation extends AbstractOperation {

    protected boolean evaluateConditions;

    public TakeOutgoingSequenceFlowsOperation(CommandContext commandContext, ExecutionEntity execution,
            boolean evaluateConditions) {
        super(commandContext, execution);
        this.evaluateConditions = evaluateConditions;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (currentFlowElement instanceof SequenceFlow) {
            // Already on a flow: nothing to leave, go on with it.
            agenda.planContinueProcessOperation(execution);
            return;
        }
        FlowNode flowNode = (FlowNode) currentFlowElement;
        executeExecutionListeners(flowNode, "end");
        commandContext.getHistoryManager().recordActivityEnd(execution, null);

        List<SequenceFlow> flowsToTake = new ArrayList<>();
        SequenceFlow defaultFlow = null;
        for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
            if (sequenceFlow.getId().equals(flowNode.getDefaultFlow())) {
                defaultFlow = sequenceFlow;
            } else if (!evaluateConditions || ConditionUtil.hasTrueCondition(sequenceFlow, execution)) {
                flowsToTake.add(sequenceFlow);
            }
        }
        if (flowsToTake.isEmpty() && defaultFlow != null) {
            flowsToTake.add(defaultFlow);
        }
        if (flowsToTake.isEmpty()) {
            throw new WFException(WFErrorCode.noOutgoingSequenceError(), flowNode.getId());
        }

        execution.setCurrentFlowElement(flowsToTake.get(0));
        agenda.planContinueProcessOperation(execution);
        for (int i = 1; i < flowsToTake.size(); i++) {
            ExecutionEntity parent = execution.getParentId() != null ? execution.getParent() : execution;
            ExecutionEntity outgoingExecution = commandContext.getExecutionEntityManager().createChildExecution(parent);
            outgoingExecution.setCurrentFlowElement(flowsToTake.get(i));
            agenda.planContinueProcessOperation(outgoingExecution);
        }
    }
}
