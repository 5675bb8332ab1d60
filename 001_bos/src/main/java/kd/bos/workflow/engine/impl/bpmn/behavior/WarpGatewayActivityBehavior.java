/*
 * Adds join handling around a node's own behaviour. execute first calls allArrived, which counts
 * arrivals under a join flag built from the paired fork, that fork's entry cycle and the node id;
 * early arrivals are recorded and wait. The last arrival moves the waiting branches' records onto
 * itself, deactivates them, and then either runs the wrapped behaviour or leaves the node. trigger
 * forwards to the wrapped behaviour when it can take triggers. The arrived count, the expected
 * count and the first-entering execution are kept on the process instance through ForkJoinUtils.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.delegate.TriggerableActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The behaviour of a node flagged as join, around the node's own behaviour. When the node enters
 * once all branches arrive, an execution arriving from a branch waits there, with no task, until the
 * branches that should arrive are there: as many as the instance keeps for the join of its fork
 * ("noOfShouldSurvive"), else one per incoming flow; it is recorded there for the withdraw (wf_hiuseractinst).
 * The last one to arrive leaves the waiting ones inactive (a withdraw gives a branch back on its own), points their
 * user-node records at its own record at the node, where they stand now, and runs the node's own behaviour (or
 * passes the node the skip after a reject into the fork's branches covers, recorded as skipped). The
 * arrivals' records at the node (one a withdraw reopened too, not one a jump cancelled) go on in its execution with the join flag, all but its
 * own ended: the node after the join names each branch's handler from them. The join keeps its counts, so a withdraw
 * of a branch takes back only its own arrival. An execution jumped to the node does not wait when no branch of the fork is left open
 * (the jump ended them; a branch held on entering its node is open).
 */
public class WarpGatewayActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /** The node's own behaviour that this gateway wraps. */
    protected ActivityBehavior activityBehavior;

    @Override
    public void execute(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        FlowNode flowNode = (FlowNode) executionEntity.getCurrentFlowElement();
        // Only nodes set to enter when all branches arrive count arrivals; any other node goes on
        // at once.
        if (FlowNode.INSET_ENTERWHENALLARRIVE.equals(flowNode.getInSet()) && !allArrived(executionEntity, flowNode)) {
            return;
        }
        // The node's own behaviour is skipped when there is none, or when the skip after a reject
        // covers this node.
        boolean ownBehaviour = activityBehavior != null
                && !ContinueProcessOperation.skipAfterRejectInner(Context.getCommandContext(), executionEntity, flowNode);
        // A user task behaviour records its own user-node row in execute, so this block runs only
        // for other nodes or when the node is skipped.
        if (!ownBehaviour || !(activityBehavior instanceof UserTaskActivityBehavior)) {
            // no task of the node for the waiting arrivals' user-node records to stand at: ended here, they go on to the next
            // user node of the execution passing, now the join's first, which a withdraw of a branch from there takes back here
            // (a joint audit's stay at the passing execution's record, its first member's, until a member decides)
            if (!ownBehaviour || !(activityBehavior instanceof MultiInstanceActivityBehavior)) {
                Context.getCommandContext().getHiUserActInstEntityManager()
                        .makeEnd(executionEntity.getProcessInstanceId(), executionEntity.getCurrentActInstId());
            }
            // The flag on the current activity record is set by allArrived when the join
            // completes, so it is null for a node that did not wait.
            String joinFlag = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                    .findById(executionEntity.getCurrentActInstId()).getJoinFlag();
            if (joinFlag != null) {
                ForkJoinUtils.setFirstEnterJoinExecution(joinFlag, executionEntity.getProcessInstance(), executionEntity.getId());
            }
        }
        if (ownBehaviour) {
            activityBehavior.execute(execution);
        } else {
            leave(execution);
        }
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // A trigger goes to the wrapped behaviour when it accepts triggers; otherwise the base
        // class handles it.
        if (activityBehavior instanceof TriggerableActivityBehavior) {
            ((TriggerableActivityBehavior) activityBehavior).trigger(execution, signalName, signalData);
        } else {
            super.trigger(execution, signalName, signalData);
        }
    }

    private boolean allArrived(ExecutionEntity execution, FlowNode flowNode) {
        ExecutionEntity proinst = execution.getProcessInstance();
        Map<String, NodeForkJoinModel> models = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),
                execution.getProcessInstanceId()).getForkJoinModels();
        NodeForkJoinModel model = models.get(flowNode.getId());
        // A node without a fork-join model has no paired fork, so the flag begins with "null" and
        // the cycle is 0; with fork F in cycle 1, node J gets "F$1$J".
        String forkId = model == null ? null : model.getPairForkNodeId();
        int cycle = forkId == null ? 0 : ForkJoinUtils.getEnterForkCycle(forkId, proinst);
        String joinFlag = forkId + "$" + cycle + "$" + flowNode.getId();
        Object shouldSurvive = ForkJoinUtils.getNoOfShouldSurvive(joinFlag, proinst);
        // With no stored expected count, every incoming flow is expected: three incoming flows
        // need three arrivals.
        int noOfShouldSurvive = shouldSurvive == null ? flowNode.getIncomingFlows().size()
                : Integer.parseInt(String.valueOf(shouldSurvive));
        Object arrived = ForkJoinUtils.getNoOfArrived(joinFlag, proinst);
        // This arrival is counted before the comparison, so the first of three sees 1 and the
        // third sees 3.
        int noOfArrived = (arrived == null ? 0 : Integer.parseInt(String.valueOf(arrived))) + 1;
        ForkJoinUtils.setNoOfArrived(joinFlag, proinst, noOfArrived);
        // Only the first arrival is stored as the first-entering execution.
        if (ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proinst) == null) {
            ForkJoinUtils.setFirstEnterJoinExecution(joinFlag, proinst, execution.getId());
        }
        // An early arrival waits unless it was jumped to this node and no branch under the fork's
        // structure is still open; without a paired fork the path is "$".
        if (noOfArrived < noOfShouldSurvive && (!DynamicFlowUtil.isJumpInCurrentNode(execution, flowNode.getId())
                || hasOpenBranch(execution, forkId == null ? "$" : models.get(forkId).getForkStructure() + "$", models))) {
            // A waiting branch holds no task, and its record carries this join flag instead of the
            // activity's own.
            execution.setCurrentTask(null);
            UserTaskActivityBehavior.recordUserActInst(Context.getCommandContext(), execution, null, joinFlag);
            return false;
        }
        CommandContext commandContext = Context.getCommandContext();
        HistoricActivityInstanceEntityManager records = commandContext.getHistoricActivityInstanceEntityManager();
        // Waiting siblings are those under the same parent at this node, other than the arriving
        // one.
        for (ExecutionEntity waiting : commandContext.getExecutionEntityManager()
                .findChildExecutionsByParentExecutionId(execution.getParentId())) {
            if (!waiting.getId().equals(execution.getId()) && flowNode.getId().equals(waiting.getActivityId())) {
                for (HiUserActInstEntity userNode : commandContext.getHiUserActInstEntityManager().findByQueryFilters(
                        new QFilter[] {new QFilter("executionId", "=", waiting.getId()), new QFilter("endTime", "is null", null)})) {
                    userNode.setCurrentActinstId(execution.getCurrentActInstId());
                    userNode.setCurrentExecutionId(execution.getId());
                    commandContext.getHiUserActInstEntityManager().update(userNode);
                }
                HistoricActivityInstanceEntity arrival = records.findById(waiting.getCurrentActInstId());
                // An activity record that a jump cancelled stays with its own execution.
                if (!"cancel".equals(arrival.getExecutionType())) {
                    arrival.setExecutionId(execution.getId());
                    records.update(arrival);
                }
                waiting.setActive(false);
            }
        }
        // Every open record of this node now held by the last arrival gets the join flag, and all
        // but its own current record are ended at the engine clock's time.
        for (HistoricActivityInstanceEntity arrival : records
                .findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(), flowNode.getId())) {
            arrival.setJoinFlag(joinFlag);
            if (!arrival.getId().equals(execution.getCurrentActInstId())) {
                arrival.setEndTime(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
            }
            records.update(arrival);
        }
        return true;
    }

    /**
     * Whether an activity in a branch of the fork (its fork structure under the given path) is still running, or
     * another execution is held on entering one (its entry parked as a dead letter: no record yet).
     */
    private boolean hasOpenBranch(ExecutionEntity execution, String forkPath, Map<String, NodeForkJoinModel> models) {
        // First pass: any unfinished activity record at a node whose fork structure begins with
        // the path.
        for (HistoricActivityInstanceEntity record : Context.getCommandContext().getHistoricActivityInstanceEntityManager()
                .findByProcessInstanceId(execution.getProcessInstanceId())) {
            NodeForkJoinModel model = models.get(record.getActivityId());
            if (record.getEndTime() == null && model != null && model.getForkStructure().startsWith(forkPath)) {
                return true;
            }
        }
        // Second pass: any other active execution at such a node, which also finds one held before
        // its record exists.
        for (ExecutionEntity other : Context.getCommandContext().getExecutionEntityManager()
                .findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId())) {
            NodeForkJoinModel model = models.get(other.getActivityId());
            if (other.isActive() && !other.getId().equals(execution.getId()) && model != null
                    && model.getForkStructure().startsWith(forkPath)) {
                return true;
            }
        }
        return false;
    }

    public ActivityBehavior getActivityBehavior() {
        return activityBehavior;
    }

    public void setActivityBehavior(ActivityBehavior activityBehavior) {
        this.activityBehavior = activityBehavior;
    }
}
