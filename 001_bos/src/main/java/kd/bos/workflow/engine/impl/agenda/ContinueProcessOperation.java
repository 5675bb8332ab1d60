/*
 * The main agenda step that moves an execution forward. Run dispatches on the element the
 * execution stands on, and each path plans the next step on the agenda instead of recursing: a
 * flow plans a new ContinueProcessOperation for its target, and a node runs its behaviour or plans
 * taking its outgoing flows. Entering a node first updates the execution's name, the instance
 * row's node list and its present handlers. It then either schedules an async job, or records the
 * start, takes over the last task's dynamic variables, runs the start listeners and sends the
 * entry notices, in that order. The static helpers are also called from other operations.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.callback.OperationCallback;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Moves an execution into the element it stands on: a flow node runs its behaviour (or, when the
 * node is asynchronous and the operation is not forced synchronous, leaves that to an async job);
 * a sequence flow is taken and the execution continues with the flow's target. A node entered after
 * a completed task takes over what that task gave for it (its reject or jump, the participants
 * appointed); an abort, or a jump or reject to another node, passes the node straight through, and so does the skip
 * a reject into a fork's branches asked for (a user node or call activity after the nodes rejected into).
 * Callbacks added while the operation runs are run at its end.
 */
public class ContinueProcessOperation extends AbstractOperation {

    /**
     * The names of the transient variables read from the last task; DYNVARIABLES lets all three be
     * loaded in one query.
     */
    private static final String DYNTYPE = "dynType";
    private static final String NEXTNODEID = "nextNodeId";
    private static final String DYNPARTICIPANT = "dynParticipant";
    private static final String[] DYNVARIABLES = {DYNTYPE, NEXTNODEID, DYNPARTICIPANT};

    /**
     * When true, the asynchronous flag of the node is ignored and the node runs in this command.
     */
    protected boolean forceSynchronousOperation;
    /**
     * Filled by others through getCallbacks while the step runs; they are called in the order they
     * were added.
     */
    protected List<OperationCallback> callbacks = new ArrayList<>();

    public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution) {
        this(commandContext, execution, false);
    }

    public ContinueProcessOperation(CommandContext commandContext, ExecutionEntity execution,
            boolean forceSynchronousOperation) {
        super(commandContext, execution);
        this.forceSynchronousOperation = forceSynchronousOperation;
    }

    @Override
    public void run() {
        FlowElement currentFlowElement = getCurrentFlowElement(execution);
        if (currentFlowElement instanceof FlowNode) {
            continueThroughFlowNode((FlowNode) currentFlowElement);
        } else if (currentFlowElement instanceof SequenceFlow) {
            continueThroughSequenceFlow((SequenceFlow) currentFlowElement);
        } else {
            throw new WFException(WFErrorCode.engineError(),
                    "execution " + execution.getId() + " stands on no flow node or sequence flow");
        }
        // The callbacks run only when the step did not throw. Steps the run only planned have not
        // run yet at this point.
        for (OperationCallback callback : callbacks) {
            callback.callback();
        }
    }

    protected void continueThroughFlowNode(FlowNode flowNode) {
        // the execution carries the name of the node it enters (its texts row, and the node's history), and the
        // instance row the node, before the node's own job runs: a failed job keeps nothing it wrote; the instance's
        // present handlers are written again as the command closes (at the end node, its name)
        execution.setActivityName(BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(),
                BpmnModelUtil.getActivityNameMultiKey(flowNode.getId()), flowNode.getName()));
        recordInstanceActivities(commandContext, execution);
        BPMNUtil.updateHitaskInstPresentAssignee(execution.getProcessInstance(), null);
        // For an async node the job takes over from here: the history start, listeners, notices
        // and behaviour all wait for it.
        if (!forceSynchronousOperation && flowNode.isAsynchronous()) {
            JobEntity job = commandContext.getJobManager().createAsyncContinuationJob(execution, flowNode.isExclusive());
            commandContext.getJobManager().scheduleAsyncJob(job);
            return;
        }
        // The start is recorded before the listeners, so a listener finds the node in the history.
        commandContext.getHistoryManager().recordActivityStart(execution);
        takeOverTaskDynamicVariables(flowNode);
        executeExecutionListeners(flowNode, "start");
        // A reject back into this node sends the in-reject notices instead of the plain entry
        // ones.
        sendNodeMessages(commandContext, execution, flowNode, DynamicFlowUtil.isRejectInCurrentNode(execution, flowNode.getId())
                ? MessageSendModel.SENTEVT_INREJECT : MessageSendModel.SENTEVT_IN);
        Object behavior = flowNode.getBehavior();
        // an execution an abort is to take to its end, or a jump or reject to another node (an instance held
        // on the node's dead letter and force terminated or jumped: the job run again continues it into the
        // node) leaves the node that way, and so does a node the skip after a reject into a fork's branches passes
        // (a join once its branches arrived: its behaviour asks after its wait)
        String dynType = DynamicFlowUtil.getDynamicType(execution);
        String nextNodeId = DynamicFlowUtil.getDynamicVariableValue(execution, NEXTNODEID);
        // Joins are never checked here. The call also writes a skip record when it returns true,
        // so it runs at most once per entry.
        boolean skipped = !(behavior instanceof WarpGatewayActivityBehavior)
                && skipAfterRejectInner(commandContext, execution, flowNode);
        // && binds tighter than ||, giving three separate reasons. For example, with a route type
        // and nextNodeId "B", node "A" is passed through while node "B" runs its behaviour; an
        // abort still runs an end event's behaviour.
        boolean passedThrough = skipped
                || TakeOutgoingSequenceFlowsOperation.ABORTTYPES.contains(dynType) && !(flowNode instanceof EndEvent)
                || TakeOutgoingSequenceFlowsOperation.ROUTETYPES.contains(dynType) && WfUtils.isNotEmpty(nextNodeId)
                        && !nextNodeId.equals(flowNode.getId());
        if (behavior instanceof ActivityBehavior && !passedThrough) {
            ((ActivityBehavior) behavior).execute(execution);
        } else {
            // A node without behaviour (or one the abort, jump or reject leaves) is passed straight through.
            agenda.planTakeOutgoingSequenceFlowsOperation(execution, true);
        }
    }

    /**
     * Whether the skip after a reject into a fork's branches passes the user node or call activity (recorded as skipped):
     * not after a task completed with a reject-type decision.
     */
    public static boolean skipAfterRejectInner(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode) {
        Long taskId = execution.getCurrentTaskId();
        // Without a current task there is no audit type, so the task counts as not rejected.
        HistoricVariableInstanceEntity auditType = WfUtils.isEmpty(taskId) ? null : commandContext
                .getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarName(taskId, "auditType");
        // Only user tasks and call activities can be skipped; the flag passed says whether the
        // last task was decided with "reject".
        boolean skipped = (flowNode instanceof UserTask || flowNode instanceof CallActivity) && DynamicFlowUtil
                .skipRejectInnerAfterNode(execution, flowNode, auditType != null && "reject".equals(auditType.getValue()));
        if (skipped) {
            commandContext.getHistoryManager().recordActivityExecutionType(execution, "skip", null);
        }
        return skipped;
    }

    /**
     * The values the task the execution completed last was given for the node entered are the
     * execution's values for this command, since the node is entered by a job of its own, after the
     * command that completed the task: its reject or jump when the node is the one it goes to (as
     * TaskHelper.isRejectTask reads a reject into the node from that task's nextNodeId), so that the
     * node's listeners and events see how it was entered, and the participants appointed for the node
     * (dynParticipant). A jump or abort kept on the execution itself (given while it had no task) stays.
     */
    private void takeOverTaskDynamicVariables(FlowNode flowNode) {
        Long taskId = execution.getCurrentTaskId();
        // A dynamic type already on the execution wins, and nothing from the task is taken over.
        if (WfUtils.isEmpty(taskId) || DynamicFlowUtil.getDynamicType(execution) != null) {
            return;
        }
        Map<String, HistoricVariableInstanceEntity> variables = commandContext.getHistoricVariableInstanceEntityManager()
                .findHistoricVariableInstancesByTaskIdAndVarNames(taskId, DYNVARIABLES);
        HistoricVariableInstanceEntity dynType = variables.get(DYNTYPE);
        HistoricVariableInstanceEntity nextNodeId = variables.get(NEXTNODEID);
        // The type and the target are taken only together, and only when the target is this node;
        // for example, a reject to "B" is ignored while entering "C".
        if (dynType != null && nextNodeId != null && flowNode.getId().equals(nextNodeId.getValue())) {
            execution.setTransientVariable(DYNTYPE, dynType.getValue());
            execution.setTransientVariable(NEXTNODEID, nextNodeId.getValue());
        }
        HistoricVariableInstanceEntity variable = variables.get(DYNPARTICIPANT);
        if (variable == null || variable.getValue() == null) {
            return;
        }
        // The value is a JSON list of maps keyed by "nodeId". When any entry names this node, the
        // whole raw value is copied, not only the matching entry.
        List<Map<String, String>> nodes = SerializationUtils.fromJsonStringToList(variable.getValue().toString(), Map.class);
        for (Map<String, String> node : nodes) {
            if (flowNode.getId().equals(node.get("nodeId"))) {
                execution.setTransientVariable(DYNPARTICIPANT, variable.getValue());
                return;
            }
        }
    }

    /**
     * The task node's or call activity's notices sent on the event (entered normally, entered by a reject, left, its
     * task received) go to their receivers; those sent on leaving also when bound to the decision the node is left with
     * (its task's, as UserTaskActivityBehavior.decided reads it).
     */
    public static void sendNodeMessages(CommandContext commandContext, ExecutionEntity execution, FlowNode flowNode, String sendEvt) {
        // The leave event reads the node's out-messages and every other event its in-messages; a
        // node without message support sends nothing.
        List<MessageSendModel> models = !(flowNode instanceof IMessageSupport) ? null
                : MessageSendModel.SENTEVT_OUT.equals(sendEvt) ? ((IMessageSupport) flowNode).getOutMsg() : ((IMessageSupport) flowNode).getInMsg();
        if (models == null) {
            return;
        }
        // The decision is looked up only on leaving and only when there is a current task.
        HistoricVariableInstanceEntity decision = !MessageSendModel.SENTEVT_OUT.equals(sendEvt) || execution.getCurrentTaskId() == null
                ? null : commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarNames(
                        execution.getCurrentTaskId(), new String[] {"auditNumber"}).get("auditNumber");
        List<MessageSendModel> messages = new ArrayList<>();
        for (MessageSendModel message : models) {
            // A message is sent when its event matches, or when its event equals the task's
            // auditNumber value on leaving.
            if (sendEvt.equals(message.getSendevt()) || decision != null && message.getSendevt() != null
                    && message.getSendevt().equals(decision.getValue())) {
                messages.add(message);
            }
        }
        // The message service is not called when nothing matched.
        if (!messages.isEmpty()) {
            commandContext.getMessageService().sendMessageForNode(execution, flowNode.getId(), messages, sendEvt);
        }
    }

    /**
     * The instance row keeps the nodes its executions stand on (ids and names joined by commas, as
     * the fork's reject reads them), since the engine moves only the child executions: as a node is
     * entered, and as a task is brought back to its node without entering it (a withdraw).
     */
    public static void recordInstanceActivities(CommandContext commandContext, ExecutionEntity execution) {
        ExecutionEntity proinst = execution.getProcessInstance();
        // Nothing is written when there is no instance or when the execution is the instance
        // itself.
        if (proinst == null || proinst == execution) {
            return;
        }
        Set<String> ids = new LinkedHashSet<>();
        ILocaleString names = new LocaleString();
        for (ExecutionEntity child : commandContext.getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(proinst.getId())) {
            // Only active children on flow nodes count, so children on sequence flows are left
            // out. A repeated activity id is not named twice; for example, children at "A", "A"
            // and "B" give "A,B". A child without a name still adds its id.
            if (child.isActive() && child.getCurrentFlowElement() instanceof FlowNode && ids.add(child.getActivityId())
                    && child.getActivityName() != null) {
                // Names are joined per locale key, so each language gets its own comma list.
                for (Map.Entry<String, String> name : child.getActivityName().entrySet()) {
                    String joined = names.get(name.getKey());
                    names.put(name.getKey(), joined == null ? name.getValue() : joined + "," + name.getValue());
                }
            }
        }
        // With no matching child, an empty id string is stored.
        proinst.setActivityId(String.join(",", ids));
        proinst.setActivityName(names);
    }

    protected void continueThroughSequenceFlow(SequenceFlow sequenceFlow) {
        // The take listeners run before the flow is recorded in the history.
        executeExecutionListeners(sequenceFlow, "take");
        // the flow taken is kept in the activity history between the node it leaves and the one it reaches
        commandContext.getHistoryManager().recordActivityStart(execution);
        // Start and end are written at once, since a flow takes no time.
        commandContext.getHistoryManager().recordActivityEnd(execution, null);
        FlowElement targetFlowElement = sequenceFlow.getTargetFlowElement();
        execution.setCurrentFlowElement(targetFlowElement);
        // The target is entered by a new planned step, so this step's callbacks run before the
        // target is entered.
        agenda.planContinueProcessOperation(execution);
    }

    public List<OperationCallback> getCallbacks() {
        return callbacks;
    }
}
