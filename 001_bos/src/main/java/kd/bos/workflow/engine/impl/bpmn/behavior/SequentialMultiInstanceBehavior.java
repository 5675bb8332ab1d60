package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs the instances of an activity one after another on the arriving execution: the participants
 * are kept on it, each instance runs for the next one, and after the last the activity is left.
 */
public class SequentialMultiInstanceBehavior extends MultiInstanceActivityBehavior {

    private static final long serialVersionUID = 1L;

    /** The participants still to come, kept on the execution between the instances. */
    private static final String PARTICIPANTS = "participants";

    public SequentialMultiInstanceBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        super(activity, innerActivityBehavior);
    }

    @Override
    protected int createInstances(DelegateExecution execution) {
        List<Object> items = toList(resolveCollection(execution));
        int nrOfInstances = items.isEmpty() ? resolveLoopCardinality(execution) : items.size();
        if (nrOfInstances <= 0) {
            return 0;
        }
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        executionEntity.setMultiInstanceRoot(true);
        execution.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
        execution.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, 0);
        execution.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, 1);
        execution.setVariableLocal(PARTICIPANTS, items);
        runInstance(execution, 0);
        return nrOfInstances;
    }

    private void runInstance(DelegateExecution execution, int loopCounter) {
        execution.setVariableLocal(LOOP_COUNTER, loopCounter);
        List<Object> items = participants(execution);
        if (loopCounter < items.size()) {
            execution.setVariableLocal(PARTICIPANT, items.get(loopCounter));
        }
        innerActivityBehavior.execute(execution);
    }

    private List<Object> participants(DelegateExecution execution) {
        return toList(execution.getVariableLocal(PARTICIPANTS));
    }

    /** An instance is done: the next one runs, or after the last the activity is left. */
    @Override
    public void leave(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        handleTaskLeave(execution, false, executionEntity);
        int completed = getLoopVariable(execution, NUMBER_OF_COMPLETED_INSTANCES) + 1;
        execution.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, completed);
        if (completed < getLoopVariable(execution, NUMBER_OF_INSTANCES)) {
            runInstance(execution, getLoopVariable(execution, LOOP_COUNTER) + 1);
            return;
        }
        if (completeNormalLevel(execution, activity)) {
            execution.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, 0);
            execution.removeVariableLocal(LOOP_COUNTER);
            executionEntity.setMultiInstanceRoot(false);
            super.leave(execution);
        }
    }

    /** Adds the participants after the ones still to come. */
    public void addInstances(ExecutionEntity execution, List<Long> participants) {
        List<Object> items = participants(execution);
        items.addAll(participants);
        execution.setVariableLocal(PARTICIPANTS, items);
        execution.setVariableLocal(NUMBER_OF_INSTANCES, getLoopVariable(execution, NUMBER_OF_INSTANCES) + participants.size());
    }

    /** Takes participants who have not had their turn yet out of the activity of the task. */
    public void removeInstances(TaskEntity task, List<Long> participants) {
        ExecutionEntity execution = task.getExecution();
        List<Object> items = participants(execution);
        int current = getLoopVariable(execution, LOOP_COUNTER);
        List<Object> kept = new ArrayList<>(items.subList(0, Math.min(current + 1, items.size())));
        for (Object item : items.subList(Math.min(current + 1, items.size()), items.size())) {
            if (!participants.contains(item)) {
                kept.add(item);
            }
        }
        execution.setVariableLocal(PARTICIPANTS, kept);
        execution.setVariableLocal(NUMBER_OF_INSTANCES, getLoopVariable(execution, NUMBER_OF_INSTANCES)
                - (items.size() - kept.size()));
    }
}
