/*
 * run ends the node (end listeners, out-messages, history), clears the node's reject-into-fork
 * skip marker, and asks createDynamicFlow for a manual move before it looks at the model's flows.
 * createDynamicFlow first calls takeOverTaskDynamicVariables, which copies the completed task's
 * values onto the execution. The dynamic type is read from the execution only after that, so the
 * call must come first. The type then goes to createDynProcess, or to createRejectToForkInnerFlow
 * for a reject into a fork. Branches past the first start through planFurtherFlow, and fork cycles
 * and skip markers are shared between nodes as process-instance variables.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Leaves the current flow node: runs its end listeners and takes each outgoing sequence flow whose
 * condition holds (all of them when conditions are not evaluated), the default flow when none
 * holds. The execution goes on along the first flow; each further flow gets a new child execution
 * of the same parent.
 * A decision or command that moves the process by hand ("dynType", given with the completed task or
 * kept on the execution) leaves by a dynamic flow instead: an abort type to a new end event, a
 * reject or jump to the node given ("nextNodeId"), a reject into the branches of a fork to each
 * node given, a sign added before the node to the added nodes, which lead back to it. A free flow
 * ("freeflow" with its start) leaves the start by the flow to the nodes it was given.
 */
public class TakeOutgoingSequenceFlowsOperation extends AbstractOperation {

    /**
     * Types that end the process: createDynamicFlow hands them to the "terminateEvent" processor
     * whatever the node is.
     */
    static final List<String> ABORTTYPES = Arrays.asList("billAbort", "forceAbort", "billExcepAbort",
            "abortByParentProcessJump", "abortByParentProcessAbort", "abortByParentProcessWithdraw", "auditAbort",
            "meetBillClose");
    /**
     * Types that move to the node in "nextNodeId" by the "sequenceFlow" processor; of them only
     * "dynReject" also ends the other branches of a fork.
     */
    static final List<String> ROUTETYPES = Arrays.asList("dynReject", "dynBackToRejectNode", "dynJump");
    /**
     * The dynamic type whose targets, a comma list in "nextNodeId", are handled by
     * createRejectToForkInnerFlow instead of a processor.
     */
    private static final String REJECTTOFORKINNER = "rejectToForkInner";
    /**
     * Suffix of the process-instance variable that carries a skip from node to node; a node "C"
     * keeps it under "C_rejectToForkInnerAndSkip".
     */
    private static final String REJECTTOFORKINNERANDSKIP = "_rejectToForkInnerAndSkip";
    /**
     * Dynamic type honoured only when the node left is a StartEvent; at any other node the node
     * leaves by the model.
     */
    private static final String FREEFLOW = "freeflow";
    /**
     * Names read from the completed task's history variables by takeOverTaskDynamicVariables; a
     * name the task lacks, or holds as null, leaves the execution's value unchanged.
     */
    private static final String[] DYNVARIABLES = {"dynType", "nextNodeId", "dynName", "dynParticipant", "addsigninfo"};

    /**
     * When false, every outgoing flow but the default is taken without its condition, and the
     * default only when it is the node's sole flow; flows f1, f2 and default d give f1 and f2.
     */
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
        // Any element that is not a sequence flow is treated as a flow node from here on.
        FlowNode flowNode = (FlowNode) currentFlowElement;
        // End listeners, out-messages and the history end all happen before any flow is chosen, so
        // they run also when a dynamic flow takes the node out.
        executeExecutionListeners(flowNode, "end");
        ContinueProcessOperation.sendNodeMessages(commandContext, execution, flowNode, MessageSendModel.SENTEVT_OUT);
        commandContext.getHistoryManager().recordActivityEnd(execution, null);

        // the jump kept on the execution that brought it here is done with as it leaves the node, also by a move of
        // the task completed here (a reject after a jump to the node, which the kept jump would turn back here)
        DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);
        // the skip a reject into a fork's branches asked for goes, as the node is left by the model, to the nodes it leads
        // to, up to the node the skip stops at ("<nodes rejected into>-<that node>"); its history row stays, where a withdraw
        // of the node's task (UpgradeWithdrawTaskCmd) takes it back from, and the rows of the node's earlier markers go
        Object rejectInnerInfo = execution.getProcessInstance().getVariable(flowNode.getId() + REJECTTOFORKINNERANDSKIP);
        String markerName = flowNode.getId() + REJECTTOFORKINNERANDSKIP;
        VariableInstanceEntity marker = execution.getProcessInstance().getVariableInstanceEntities().remove(markerName);
        if (marker != null) {
            commandContext.getVariableInstanceEntityManager().delete(marker);
        }
        commandContext.getHistoricVariableInstanceEntityManager().deleteByFilters(new QFilter("processInstanceId", "=",
                execution.getProcessInstanceId()), new QFilter("name", "=", markerName), new QFilter("id", "!=",
                marker == null ? 0L : marker.getId()));
        // A manual move wins over the model: the execution is put on the dynamic flow, and neither
        // conditions nor fork accounting are looked at.
        SequenceFlow dynamicFlow = createDynamicFlow(flowNode);
        if (dynamicFlow != null) {
            execution.setCurrentFlowElement(dynamicFlow);
            agenda.planContinueProcessOperation(execution);
            return;
        }
        DynamicFlowUtil.removeTransferedVariablesFromPrevNodeWhenGoingoutCurNode(execution);

        List<SequenceFlow> flowsToTake = new ArrayList<>();
        SequenceFlow defaultFlow = null;
        // The default flow is recognised by its id and its condition is never evaluated; every
        // other flow joins the list in model order.
        for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
            if (sequenceFlow.getId().equals(flowNode.getDefaultFlow())) {
                defaultFlow = sequenceFlow;
            } else if (!evaluateConditions || ConditionUtil.hasTrueCondition(sequenceFlow, execution)) {
                flowsToTake.add(sequenceFlow);
            }
        }
        // The default is used only when no other flow was chosen, never in addition to them.
        if (flowsToTake.isEmpty() && defaultFlow != null) {
            flowsToTake.add(defaultFlow);
        }
        // Neither a true condition nor a default: the node cannot be left, and the error names the
        // node's id.
        if (flowsToTake.isEmpty()) {
            throw new WFException(WFErrorCode.noOutgoingSequenceError(), flowNode.getId());
        }
        if (ForkJoinUtils.isForkNode(flowNode)) {
            // each pass through the fork begins a cycle of it, and the fork's join waits, in that cycle, for the
            // branches taken here (a branch whose condition fails never arrives)
            ExecutionEntity proinst = execution.getProcessInstance();
            // The cycle number keys the join's records together with both node ids as
            // "<fork>$<cycle>$<join>": fork F in cycle 2 with join J gives "F$2$J".
            // createRejectToForkInnerFlow builds the same key.
            int cycle = ForkJoinUtils.addEnterForkCycle(flowNode.getId(), proinst);
            NodeForkJoinModel model = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                    execution.getProcessInstanceId()).getForkJoinModels().get(flowNode.getId());
            // Without a paired join nothing is counted.
            if (model != null && WfUtils.isNotEmpty(model.getPairJoinNodeId())) {
                // The join expects as many arrivals as flows are taken now: three branches of
                // which two conditions hold give 2.
                ForkJoinUtils.setNoOfShouldSurvive(flowNode.getId() + "$" + cycle + "$" + model.getPairJoinNodeId(),
                        proinst, flowsToTake.size());
            }
        }

        // The skip passes to every chosen target except the node named after the "-", where it
        // stops. With "A,B-D" and flows to C and D, only C gets "C_rejectToForkInnerAndSkip" =
        // "A,B-D".
        for (SequenceFlow flow : flowsToTake) {
            if (rejectInnerInfo != null && !flow.getTargetRef().equals(rejectInnerInfo.toString().split("-")[1])) {
                execution.getProcessInstance().setVariable(flow.getTargetRef() + REJECTTOFORKINNERANDSKIP, rejectInnerInfo);
            }
        }

        // The current execution continues on the first flow, and its continuation is planned
        // before those of the further branches.
        execution.setCurrentFlowElement(flowsToTake.get(0));
        agenda.planContinueProcessOperation(execution);
        for (int i = 1; i < flowsToTake.size(); i++) {
            planFurtherFlow(flowsToTake.get(i));
        }
    }

    /** A further flow out of the node is taken by a new execution of the same parent. */
    private void planFurtherFlow(SequenceFlow flow) {
        // A parentless execution becomes the parent of the new one itself; otherwise the new
        // execution is a sibling under the same parent.
        ExecutionEntity parent = execution.getParentId() != null ? execution.getParent() : execution;
        ExecutionEntity outgoingExecution = commandContext.getExecutionEntityManager().createChildExecution(parent);
        outgoingExecution.setCurrentFlowElement(flow);
        // The branch keeps the activity instance of the node it leaves.
        outgoingExecution.setCurrentActInstId(execution.getCurrentActInstId());
        // each branch leaves the node after the same completed task (the values it gave for the nodes entered)
        outgoingExecution.setCurrentTaskId(execution.getCurrentTaskId());
        agenda.planContinueProcessOperation(outgoingExecution);
    }

    /**
     * The dynamic flow out of the node when the process is moved by hand; null when it goes on by
     * the model. A reject or jump to the node itself (handed on to it by the previous node) is no move.
     */
    protected SequenceFlow createDynamicFlow(FlowNode flowNode) {
        // Must run first: the dynamic type and target read below come from the values it puts on
        // the execution.
        takeOverTaskDynamicVariables(flowNode);
        String dynType = DynamicFlowUtil.getDynamicType(execution);
        String processorType = null;
        // Checked in this order, so an abort type wins; a type that matches no branch gives null
        // and the node leaves by the model.
        if (ABORTTYPES.contains(dynType)) {
            processorType = "terminateEvent";
        } else if (REJECTTOFORKINNER.equals(dynType)) {
            // The reject into a fork returns its own flow, or null when it is no move.
            return createRejectToForkInnerFlow(flowNode);
        } else if (ROUTETYPES.contains(dynType)) {
            String nextNodeId = DynamicFlowUtil.getDynamicVariableValue(execution, "nextNodeId");
            // An empty target is no move either, so the node leaves by the model.
            if (WfUtils.isNotEmpty(nextNodeId) && !nextNodeId.equals(flowNode.getId())) {
                processorType = "sequenceFlow";
                if ("dynReject".equals(dynType)) {
                    // a reject out of a branch of a fork ends the fork's other branches, as a jump does
                    ForkNodeRejectListener.markOtherBranchsEnd(commandContext, execution,
                            execution.getProcessInstanceId(), flowNode.getId(), nextNodeId, "",
                            ForkNodeRejectListener.ENTERTYPE_REJECT);
                }
            }
        } else if (AddSignConstant.ADDSIGNBEFORE.equals(dynType)) {
            processorType = AddSignConstant.ADDSIGNBEFORE;
        } else if (FREEFLOW.equals(dynType) && flowNode instanceof StartEvent) {
            processorType = FREEFLOW;
        }
        return processorType == null ? null : createDynProcess(flowNode, processorType);
    }

    private SequenceFlow createDynProcess(FlowNode flowNode, String processorType) {
        SequenceFlow flow = DynProcessProcessorHelper.createDynProcess(execution, flowNode, processorType, null);
        // the reloaded model holds the flow with its target's behaviour
        FlowElement reloaded = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId()).getFlowElement(flow.getId());
        // Falls back to the flow the helper returned when the reloaded model has no sequence flow
        // of that id.
        return reloaded instanceof SequenceFlow ? (SequenceFlow) reloaded : flow;
    }

    /**
     * A reject into the branches of a fork (from its join or a node after it): a dynamic flow to each node rejected
     * into ("nextNodeId", the nodes joined by commas, at most one a branch), the first taken by the execution, each
     * further one by a new execution; the fork's join waits, in the fork's cycle, for these branches only (its earlier
     * arrivals' records drop the join flag, so a withdraw takes back only the new ones). When the
     * task completed here asked for the skip ("<nodes>-rejectToForkInnerAndSkip", naming this node), each node rejected
     * into keeps "<node>_rejectToForkInnerAndSkip" ("<nodes>-<this node>"): the nodes after it up to this one are
     * passed. Null when the node is itself rejected into (left as it was entered).
     */
    private SequenceFlow createRejectToForkInnerFlow(FlowNode flowNode) {
        String nextNodeIds = DynamicFlowUtil.getDynamicVariableValue(execution, "nextNodeId");
        // An empty list is no move as well.
        if (WfUtils.isEmpty(nextNodeIds) || Arrays.asList(nextNodeIds.split(",")).contains(flowNode.getId())) {
            return null;
        }
        List<String> targets = Arrays.asList(nextNodeIds.split(","));
        ExecutionEntity proinst = execution.getProcessInstance();
        Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId()).getForkJoinModels();
        // The fork is found from the first target's fork-join model, so all targets are taken to
        // lie in that one fork.
        String forkId = models.get(targets.get(0)).getLatestForkNode();
        // Unlike the pass through the fork in run, no new cycle starts here: the key is that of
        // the fork's current cycle.
        String joinFlag = forkId + "$" + ForkJoinUtils.getEnterForkCycle(forkId, proinst) + "$"
                + models.get(forkId).getPairJoinNodeId();
        // The expected count becomes the number of targets, 2 for "C,D"; the arrival and
        // first-arrival records under the same key are then removed.
        ForkJoinUtils.setNoOfShouldSurvive(joinFlag, proinst, targets.size());
        ForkJoinUtils.removeNoOfArrived(joinFlag, proinst);
        ForkJoinUtils.removeFirstEnterJoinExecution(joinFlag, proinst);
        for (HistoricActivityInstanceEntity arrival : commandContext.getHistoricActivityInstanceEntityManager().findByQueryFilters(
                new QFilter[] {new QFilter("processInstanceId", "=", proinst.getId()), new QFilter("joinFlag", "=", joinFlag)})) {
            arrival.setJoinFlag(null);
            commandContext.getHistoricActivityInstanceEntityManager().update(arrival);
        }
        // The skip asked for is a history variable of the completed task named after the whole
        // target list, such as "C,D-rejectToForkInnerAndSkip"; its value is the node where the
        // skip stops.
        HistoricVariableInstanceEntity skipTo = commandContext.getHistoricVariableInstanceEntityManager()
                .findHistoricVariableInstancesByTaskIdAndVarName(execution.getCurrentTaskId(),
                        nextNodeIds + "-rejectToForkInnerAndSkip");
        List<SequenceFlow> flows = new ArrayList<>();
        for (String target : targets) {
            if (skipTo != null) {
                // With the value G, each target keeps "C,D-G", which run then passes on from node
                // to node until G.
                proinst.setVariable(target + REJECTTOFORKINNERANDSKIP, nextNodeIds + "-" + skipTo.getValue());
            }
            // The processor takes its target from "nextNodeId", so the value is narrowed to one
            // node per flow, and the full list is put back once all flows exist.
            execution.setTransientVariable("nextNodeId", target);
            flows.add(createDynProcess(flowNode, "sequenceFlow"));
        }
        execution.setTransientVariable("nextNodeId", nextNodeIds);
        // The further branches are planned here, before run plans the execution's own continuation
        // on the first flow.
        for (int i = 1; i < flows.size(); i++) {
            planFurtherFlow(flows.get(i));
        }
        return flows.get(0);
    }

    /**
     * The dynamic type, next node, flow name and participants appointed for the next nodes that the
     * task completed at this node was given are made the execution's values for this command.
     */
    private void takeOverTaskDynamicVariables(FlowNode flowNode) {
        Long taskId = execution.getCurrentTaskId();
        // Without a current task there is nothing to take over.
        if (WfUtils.isEmpty(taskId)) {
            return;
        }
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        // Only a task of this very node counts; a task id kept from another node is ignored.
        if (task == null || !flowNode.getId().equals(task.getTaskDefinitionKey())) {
            return;
        }
        for (String name : DYNVARIABLES) {
            HistoricVariableInstanceEntity variable = commandContext.getHistoricVariableInstanceEntityManager()
                    .findHistoricVariableInstancesByTaskIdAndVarName(taskId, name);
            if (variable != null && variable.getValue() != null) {
                execution.setTransientVariable(name, variable.getValue());
            }
        }
        // a joint audit rejected into and agreed keeps the way back only on its members' tasks: completeNormalLevel
        // drops nextNodeId from the node's task on an agree
        HistoricVariableInstanceEntity auditType = commandContext.getHistoricVariableInstanceEntityManager()
                .findHistoricVariableInstancesByTaskIdAndVarName(taskId, "auditType");
        // Only a rejected-into node that was agreed with no target of its own looks to its
        // members; when several members hold one, the last one found is kept.
        if ("dynBackToRejectNode".equals(DynamicFlowUtil.getDynamicType(execution)) && auditType != null
                && "approve".equals(auditType.getValue()) && DynamicFlowUtil.getDynamicVariableValue(execution, "nextNodeId") == null) {
            for (HistoricTaskInstanceEntity member : commandContext.getHistoricTaskInstanceEntityManager()
                    .findApprovedTaskByParentTaskId(execution.getProcessInstanceId(), taskId)) {
                HistoricVariableInstanceEntity wayBack = commandContext.getHistoricVariableInstanceEntityManager()
                        .findHistoricVariableInstancesByTaskIdAndVarName(member.getId(), "nextNodeId");
                if (wayBack != null && wayBack.getValue() != null) {
                    execution.setTransientVariable("nextNodeId", wayBack.getValue());
                }
            }
        }
    }
}
