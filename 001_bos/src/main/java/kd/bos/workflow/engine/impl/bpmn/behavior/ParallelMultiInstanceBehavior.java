/*
 * Besides the normal run, it lets a running activity change shape. addInstances appends children
 * whose loopCounter continues from the total, removeInstances ends chosen participants' children
 * and may finish the activity, and recoverInstances counts tasks approved earlier. Every path
 * keeps the root's three counters in step with its children. New children are queued on the agenda
 * only after all of them exist and the counters are written.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.center.ForkNodeRejectListener;

/**
 * Runs all instances of an activity at once: the arriving execution becomes the root and gets a
 * child execution per participant; each child reports to the root when it ends, and when the
 * activity's completion rule says it is done, or all instances are, the children end and the root
 * leaves the activity.
 */
public class ParallelMultiInstanceBehavior extends MultiInstanceActivityBehavior {

    private static final long serialVersionUID = 1L;

    public ParallelMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        super(activity, innerActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        List<Object> items = toList(resolveCollection(execution));
        // An empty item list asks for the count again through resolveLoopCardinality; any
        // instances beyond the items get no participant.
        int nrOfInstances = items.isEmpty() ? resolveLoopCardinality(execution) : items.size();
        // Zero tells execute to pass the activity; no root is made.
        if (nrOfInstances <= 0) {
            return 0;
        }
        ExecutionEntity root = createRoot(execution, nrOfInstances);
        List<ExecutionEntity> instances = new ArrayList<>(nrOfInstances);
        for (int i = 0; i < nrOfInstances; i++) {
            // loopCounter runs from 0 to n-1; an index past the item list passes null, so that
            // child has no participant variable.
            instances.add(createInstance(root, i, i < items.size() ? items.get(i) : null));
        }
        for (ExecutionEntity instance : instances) {
            // Planned only once every child exists, so none runs before the root's counters and
            // its siblings are in place.
            Context.getAgenda().planContinueMultiInstanceSynchronousOperation(instance);
        }
        return nrOfInstances;
    }

    private ExecutionEntity createInstance(ExecutionEntity root, int loopCounter, Object item) {
        ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
        ExecutionEntity instance = executionEntityManager.createChildExecution(root);
        instance.setCurrentFlowElement(activity);
        instance.setActive(true);
        instance.setVariableLocal(LOOP_COUNTER, loopCounter);
        if (item != null) {
            instance.setVariableLocal(PARTICIPANT, item);
        }
        return instance;
    }

    /**
     * An instance is done: it is counted at the root; when its completion rule says the activity is
     * done, or the last one is, the root leaves with the activity's result (the other instances
     * end). The root itself leaving (a jump) ends the instances as well.
     */
    @Override
    public void leave(DelegateExecution execution) {
        ExecutionEntity instance = (ExecutionEntity) execution;
        ExecutionEntity root = instance.getParent();
        if (instance.isMultiInstanceRoot()) {
            // its members' vote counters are cleared as a vote leaving does (not as a jump, which drops their comments)
            handleTaskLeave(execution, false, instance);
            // Ends every child and queues the root's outgoing flows, whatever the counters say.
            leaveActivity(instance);
            return;
        }
        // A parent that is not a root means this execution is not an instance of this activity, so
        // it leaves as a plain node.
        if (root == null || !root.isMultiInstanceRoot()) {
            super.leave(execution);
            return;
        }
        // Must come before getCurrentTask, so that the skip check and LEFT_BY below can read the
        // completed task.
        takeOverCompletedTask(instance);
        TaskEntity task = instance.getCurrentTask();
        // Example: with 3 instances, 1 done and 2 active, this leave writes 2 done and 1 active.
        int completed = getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES) + 1;
        int active = getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - 1;
        root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, completed);
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, active);
        // Marked inactive rather than deleted: removeInstances treats inactive children as members
        // who voted, and leaveActivity deletes them all.
        instance.setActive(false);
        endInstance(instance);
        // the arrivals a join took into the node stand at its first member's record: a member's decision ends them too
        Context.getCommandContext().getHiUserActInstEntityManager().makeEnd(root.getProcessInstanceId(),
                root.getCurrentActInstId());
        // the instance's present handlers are written again as the command closes: the node's members still to vote
        BPMNUtil.updateHitaskInstPresentAssignee(root.getProcessInstance(), null);
        // a member whose task an add sign before skipped leaves the node at once (its completion rule, which reads
        // the node's task, is not asked)
        if (skippedByAddSignBefore(task) || isActivityDone(execution, root, completed) && completeNormalLevel(execution, activity)) {
            // Reached either by the add-sign skip or by isActivityDone and completeNormalLevel
            // both holding, since && binds before ||; a null task leaves LEFT_BY null.
            root.setTransientVariableLocal(LEFT_BY, task == null ? null : task.getExecutionType());
            // With jump false, the root's task keeps its execution type.
            handleTaskLeave(execution, false, root);
            leaveActivity(root);
        }
    }

    /** Hook for what the root does with the report of an instance whose task has arrived; a plain activity does nothing. */
    public void dealChildrenReport(ExecutionEntity execution, ChildInstanceReport report) {
    }

    /** Adds an instance per participant to the running activity of the given instance execution. */
    public void addInstances(ExecutionEntity execution, List<Long> participants) {
        // Works from any instance, or from the root itself.
        ExecutionEntity root = root(execution);
        // Counters continue from the total: 3 instances plus two participants give loopCounters 3
        // and 4 and a total of 5.
        int nrOfInstances = getLoopVariable(root, NUMBER_OF_INSTANCES);
        List<ExecutionEntity> instances = new ArrayList<>(participants.size());
        for (Long participant : participants) {
            instances.add(createInstance(root, nrOfInstances++, participant));
        }
        root.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
        // Only the active count grows; completed stays the same, so the activity now waits for the
        // new members too.
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES,
                getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) + participants.size());
        for (ExecutionEntity instance : instances) {
            Context.getAgenda().planContinueMultiInstanceSynchronousOperation(instance);
        }
    }

    /**
     * Counts the tasks already approved under the activity (restored by a recovery) as done
     * instances, so that the activity does not wait for them again.
     */
    public void recoverInstances(List<HistoricTaskInstanceEntity> approvedTasks, Map<String, ?> variables) {
        if (approvedTasks.isEmpty()) {
            return;
        }
        ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
        // The root is found through the first task's execution alone, and every task in the list
        // is counted at it.
        ExecutionEntity execution = executionEntityManager.findById(approvedTasks.get(0).getExecutionId());
        ExecutionEntity root = execution == null ? null : root(execution);
        // When no execution is found for that task, nothing is counted.
        if (root == null) {
            return;
        }
        // Total and completed grow alike while active stays the same: 3 instances with 1 done,
        // plus 2 approved, give 5 with 3 done, and the two still running must finish.
        root.setVariableLocal(NUMBER_OF_INSTANCES, getLoopVariable(root, NUMBER_OF_INSTANCES) + approvedTasks.size());
        root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES,
                getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES) + approvedTasks.size());
    }

    /**
     * Ends the instances of the participants taken out of the task's activity (their records end)
     * and deletes their to-dos; their participant records leave the node's task, whose completion
     * deletes its undecided members' to-dos. When the remaining instances are all done, the activity
     * is left as a member's vote leaves it: its result goes on its task, which is completed; with no
     * member's vote its task goes as the removed members' tasks do.
     */
    public void removeInstances(TaskEntity task, List<Long> participants) {
        ExecutionEntity execution = task.getExecution();
        ExecutionEntity root = root(execution);
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        List<ExecutionEntity> removed = new ArrayList<>();
        ExecutionEntity voted = null;
        // Active children with a listed participant are removed; every inactive child has voted,
        // and the last one found is kept as voted.
        for (ExecutionEntity instance : executionEntityManager.findChildExecutionsByParentExecutionId(root.getId())) {
            if (instance.isActive() && participants.contains(instance.getVariableLocal(PARTICIPANT))) {
                removed.add(instance);
            } else if (!instance.isActive()) {
                voted = instance;
            }
        }
        // Removal leaves completed unchanged: with 4 instances and 2 done, removing the 2 still
        // active gives 2 of 2, so done is true.
        int completed = getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES);
        int nrOfInstances = getLoopVariable(root, NUMBER_OF_INSTANCES) - removed.size();
        // Removing nobody never finishes the activity, even when the counts already match.
        boolean done = !removed.isEmpty() && completed >= nrOfInstances;
        for (ExecutionEntity instance : removed) {
            for (TaskEntity memberTask : instance.getTasks()) {
                ForkNodeRejectListener.deleteToDoMsg(commandContext, memberTask.getId());
                for (HistoricIdentityLinkEntity link : commandContext.getHistoricIdentityLinkEntityManager()
                        .findHistoricIdentityLinksByTaskId(memberTask.getId())) {
                    link.setParenttaskid(0L);
                    commandContext.getHistoricIdentityLinkEntityManager().update(link);
                }
            }
            // Records are ended before the execution and its related data are deleted.
            endInstance(instance);
            executionEntityManager.deleteExecutionAndRelatedData(instance, "removeParticipant", false);
        }
        root.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
        // Active drops by the removed count, matching the total above.
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - removed.size());
        // as a member's vote: the present handlers are written again as the command closes, without the removed members
        BPMNUtil.updateHitaskInstPresentAssignee(root.getProcessInstance(), null);
        if (done) {
            if (voted != null) {
                // The voted member's completed task is restored, so that the done check and the
                // leave marking can read it.
                takeOverCompletedTask(voted);
                // Only the leave marking depends on this check; the root leaves below in either
                // case.
                if (isActivityDone(voted, root, completed) && completeNormalLevel(voted, activity)) {
                    handleTaskLeave(voted, false, root);
                }
            } else {
                // With no inactive child, the node's task is deleted with the same reason as the
                // removed executions.
                commandContext.getTaskEntityManager().deleteTask(task, "removeParticipant", false, false);
            }
            // Ends the remaining children and queues the root's outgoing flows.
            leaveActivity(root);
        }
    }
}
