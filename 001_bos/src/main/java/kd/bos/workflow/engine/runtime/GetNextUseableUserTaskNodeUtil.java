/*
 * Works out which user tasks a bill would reach next from a given node, without starting a
 * process, by running one read-only command through the default engine's command executor. From
 * the start node it walks the model breadth-first. Each outgoing sequence flow is checked against
 * the bill's own fields, which are wrapped as a variable scope. Matching user tasks are collected
 * and the walk stops at them; other flow nodes are walked through. A set of visited ids keeps each
 * element to one visit, so cycles end and a task reachable by several paths is listed once.
 */
package kd.bos.workflow.engine.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * The next user task nodes a bill reaches from a node of a process definition before any process
 * instance exists: the business key the bill has, and the user tasks behind the node's sequence
 * flows whose conditions the bill meets (passing through the nodes in between).
 */
public class GetNextUseableUserTaskNodeUtil {

    /**
     * Map keys of each result entry; callers read the results back under these names.
     */
    public static final String NEXTNODE = "nextNode";
    public static final String NEXTNODEID = "nextNodeId";

    /** The bill's primary key as business key; null for a bill not saved yet. */
    public static String getBusinessKeyFromBillModel(DynamicObject dataEntity) {
        if (dataEntity == null) {
            return null;
        }
        Object pk = dataEntity.getPkValue();
        if (pk == null) {
            return null;
        }
        String businessKey = String.valueOf(pk);
        // String.valueOf never returns null here, so only an empty text or "0" maps to null; for
        // example a new bill with pk 0 yields null, while pk 1001 yields "1001".
        return businessKey.isEmpty() || "0".equals(businessKey) ? null : businessKey;
    }

    /**
     * One map per reachable user task: the node ("nextNode") and its id ("nextNodeId").
     */
    public static List<Map<String, Object>> getNextUseableUserTaskNode(Long processDefinitionId, String nodeId,
            DynamicObject dataEntity) {
        ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        // Runs inside the command executor so the model lookup below has a command context.
        return configuration.getCommandExecutor().execute(commandContext -> {
            List<Map<String, Object>> result = new ArrayList<>();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, null);
            // An unknown definition or a node id not in the main process gives an empty list
            // rather than an exception.
            if (bpmnModel == null) {
                return result;
            }
            FlowElement start = bpmnModel.getMainProcess().getFlowElement(nodeId);
            if (!(start instanceof FlowNode)) {
                return result;
            }
            // Conditions are evaluated against the bill's data, since no process variables exist
            // yet.
            VariableScope variableScope = new BusinessModelVariableScope(dataEntity);
            Set<String> visited = new HashSet<>();
            // Seeding visited with the start id keeps a loop back to the start node from queueing
            // it again.
            visited.add(start.getId());
            Deque<FlowNode> nodes = new ArrayDeque<>();
            nodes.add((FlowNode) start);
            while (!nodes.isEmpty()) {
                // poll() from the head while add() appends at the tail, so nodes are expanded in
                // breadth-first order.
                FlowNode node = nodes.poll();
                if (node.getOutgoingFlows() == null) {
                    continue;
                }
                for (SequenceFlow flow : node.getOutgoingFlows()) {
                    // Flows whose condition fails are skipped. Example: a gateway with a true flow
                    // to U1 and a false flow to U2 yields only U1.
                    if (!ConditionUtil.hasTrueCondition(flow.getConditionalRule(), variableScope, flow.getNumber())) {
                        continue;
                    }
                    FlowElement target = flow.getTargetFlowElement();
                    if (target == null) {
                        // Falls back to looking up the target by its reference id when the flow
                        // has no resolved target element.
                        target = bpmnModel.getMainProcess().getFlowElement(flow.getTargetRef());
                    }
                    // visited.add returns false for an id already seen, so a duplicate target is
                    // skipped before it is added or expanded.
                    if (target == null || !visited.add(target.getId())) {
                        continue;
                    }
                    // A user task ends this path; nodes behind it are not walked.
                    if (target instanceof UserTask) {
                        Map<String, Object> next = new HashMap<>(2);
                        next.put(NEXTNODE, target);
                        next.put(NEXTNODEID, target.getId());
                        result.add(next);
                    } else if (target instanceof FlowNode) {
                        // Non-user flow nodes (gateways, automatic nodes) are queued so the search
                        // passes through them; a target that is not a FlowNode is dropped.
                        nodes.add((FlowNode) target);
                    }
                }
            }
            return result;
        });
    }
}
