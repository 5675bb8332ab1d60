/*
 * Runs a multi-instance activity's instances one at a time. createInstances makes a root execution
 * that holds the participant list and the loop counts, plus one child execution that runs instance
 * 0. Each time that child leaves, leave updates the counts on the root and then either reruns the
 * same child with the next loop counter or makes the root leave the activity. addInstances and
 * removeInstances change the root's list and counts while the loop runs, so the next turn sees the
 * change.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs the instances of an activity one after another: the arriving execution becomes the root,
 * keeps the participants, and gets one child execution on which each instance runs for the next
 * participant; when the activity's completion rule says it is done, or after the last instance, the
 * child ends and the root leaves the activity.
 */
public class SequentialMultiInstanceBehavior extends MultiInstanceActivityBehavior {

    private static final long serialVersionUID = 1L;

    /** The participants in their order, kept on the root between the instances. */
    private static final String PARTICIPANTS = "participants";

    public SequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        super(activity, innerActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        List<Object> items = toList(resolveCollection(execution));
        // An empty collection falls back to the loop cardinality: three participants give 3
        // instances, while no participants with a cardinality of 2 give 2 instances and no
        // participant variable.
        int nrOfInstances = items.isEmpty() ? resolveLoopCardinality(execution) : items.size();
        // Zero or a negative count makes no root and no child, and the caller gets 0.
        if (nrOfInstances <= 0) {
            return 0;
        }
        ExecutionEntity root = createRoot(execution, nrOfInstances);
        // Kept on the root so every later turn, and add or remove, reads the same list by
        // position.
        root.setVariableLocal(PARTICIPANTS, items);
        ExecutionEntity instance = Context.getCommandContext().getExecutionEntityManager().createChildExecution(root);
        instance.setCurrentFlowElement(activity);
        // Only the first instance starts here; each later one is started from leave.
        runInstance(instance, 0);
        return nrOfInstances;
    }

    private void runInstance(ExecutionEntity instance, int loopCounter) {
        instance.setVariableLocal(LOOP_COUNTER, loopCounter);
        List<Object> items = participants(instance.getParent());
        // With a loop cardinality the list can be shorter than the counter, and those turns get no
        // participant variable.
        if (loopCounter < items.size()) {
            instance.setVariableLocal(PARTICIPANT, items.get(loopCounter));
        }
        Context.getAgenda().planContinueMultiInstanceSynchronousOperation(instance);
    }

    private List<Object> participants(DelegateExecution root) {
        return toList(root.getVariableLocal(PARTICIPANTS));
    }

    /**
     * An instance is done: when the activity's completion rule says the activity is done, after the
     * last instance, or at once when an add sign before the member skipped his task, the root leaves
     * with the activity's result; else the next one runs. The root itself leaving (a jump) ends the
     * instance as well.
     */
    @Override
    public void leave(DelegateExecution execution) {
        ExecutionEntity instance = (ExecutionEntity) execution;
        ExecutionEntity root = instance.getParent();
        // A root that reaches leave (a jump) goes straight out of the activity without the
        // counting below.
        if (instance.isMultiInstanceRoot()) {
            leaveActivity(instance);
            return;
        }
        // An execution that is not under a multi-instance root is handled as a plain node.
        if (root == null || !root.isMultiInstanceRoot()) {
            super.leave(execution);
            return;
        }
        takeOverCompletedTask(instance);
        // The task is read before endInstance so its execution type and add-sign check are still
        // available afterwards.
        TaskEntity task = instance.getCurrentTask();
        // With 3 instances and a rule that needs all of them, the second leave gives completed 2
        // and active one lower, and the next turn runs with loop counter 2.
        int completed = getLoopVariable(root, NUMBER_OF_COMPLETED_INSTANCES) + 1;
        root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, completed);
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - 1);
        endInstance(instance);
        boolean addSignBefore = skippedByAddSignBefore(task);
        if (!addSignBefore && !isActivityDone(execution, root, completed)) {
            // The same child execution is reused; only its loop counter and participant change.
            runInstance(instance, getLoopVariable(instance, LOOP_COUNTER) + 1);
        } else if (addSignBefore || completeNormalLevel(execution, activity)) {
            // A transient variable on the root carries the last task's execution type while it
            // leaves, or null when the instance had no task.
            root.setTransientVariableLocal(LEFT_BY, task == null ? null : task.getExecutionType());
            handleTaskLeave(execution, false, root);
            leaveActivity(root);
        }
    }

    /** Adds the participants after the ones still to come. */
    public void addInstances(ExecutionEntity execution, List<Long> participants) {
        ExecutionEntity root = root(execution);
        List<Object> items = participants(root);
        // The new participants run after everyone still waiting, and both counts grow by the same
        // amount: 3 instances with 1 active become 5 and 3 when two are added.
        items.addAll(participants);
        root.setVariableLocal(PARTICIPANTS, items);
        root.setVariableLocal(NUMBER_OF_INSTANCES, getLoopVariable(root, NUMBER_OF_INSTANCES) + participants.size());
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES,
                getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) + participants.size());
    }

    /** Takes participants who have not had their turn yet out of the activity of the task. */
    public void removeInstances(TaskEntity task, List<Long> participants) {
        ExecutionEntity execution = task.getExecution();
        ExecutionEntity root = root(execution);
        List<Object> items = participants(root);
        // The current position is read from the task's own execution, the child that runs the
        // turns.
        int current = getLoopVariable(execution, LOOP_COUNTER);
        // Everyone up to and including the current turn is kept as is. For example, with
        // [a,b,c,d], counter 1 and removal of [a,d], the result is [a,b,c] and removed is 1.
        List<Object> kept = new ArrayList<>(items.subList(0, Math.min(current + 1, items.size())));
        for (Object item : items.subList(Math.min(current + 1, items.size()), items.size())) {
            if (!participants.contains(item)) {
                kept.add(item);
            }
        }
        // Every later entry matching a named participant is dropped, duplicates included, and both
        // counts fall by that number.
        int removed = items.size() - kept.size();
        root.setVariableLocal(PARTICIPANTS, kept);
        root.setVariableLocal(NUMBER_OF_INSTANCES, getLoopVariable(root, NUMBER_OF_INSTANCES) - removed);
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, getLoopVariable(root, NUMBER_OF_ACTIVE_INSTANCES) - removed);
    }
}
