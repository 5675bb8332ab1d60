/*
 * The activity's state lives in local variables: the root execution carries nrOfInstances,
 * nrOfCompletedInstances and nrOfActiveInstances, and each instance child carries loopCounter and,
 * when it has one, participant. execute tells an arriving execution from a running instance by
 * whether loopCounter is set. Subclasses create the children and count their leaves, then call
 * leaveActivity. leaveActivity ends every child's records, deletes the children and turns the root
 * back into a plain active execution at the activity before queuing its outgoing flows. The shared
 * helpers read missing counters as zero.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Runs an activity several times (one instance per participant or collection item). Arriving at
 * the activity creates the instances; an instance runs the activity's own (inner) behaviour; an
 * instance leaving is counted by the subclass, which leaves the activity when it is done. A user node's
 * circulation and its branch's result are the node's, once: planned as its instances are made, and
 * with its decision as it is left.
 */
public abstract class MultiInstanceActivityBehavior extends FlowNodeActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * Local variable names: the first, third and fourth are counters kept on the root, and
     * loopCounter sits on each instance.
     */
    protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";
    protected static final String LOOP_COUNTER = "loopCounter";
    protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
    protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
    /** The participant an instance runs for (a local variable of the instance). */
    protected static final String PARTICIPANT = "participant";
    /**
     * How the task of the member whose decision leaves the activity was handled (a transient variable of the root,
     * which holds its first member's record): the activity's leave event reads it.
     */
    public static final String LEFT_BY = "leftByExecutionType";

    /**
     * Static, so inside this class and its subclasses it hides the inherited instance field of the
     * same name.
     */
    protected static Log logger = LogFactory.getLog(MultiInstanceActivityBehavior.class);

    protected Activity activity;
    protected AbstractBpmnActivityBehavior innerActivityBehavior;

    protected MultiInstanceActivityBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
        this.activity = activity;
        this.innerActivityBehavior = innerActivityBehavior;
        // Links the inner behaviour back to this wrapper before either of them can execute.
        innerActivityBehavior.setMultiInstanceActivityBehavior(this);
    }

    @Override
    public void execute(DelegateExecution execution) {
        // Instances get loopCounter when they are created
        // (ParallelMultiInstanceBehavior.createInstance), so a null value marks the execution
        // arriving at the activity.
        if (execution.getVariableLocal(LOOP_COUNTER) == null) {
            // Arriving at the activity: create the instances; with none, the activity is passed.
            if (createInstances(execution) == 0) {
                // super.leave queues the outgoing flows directly, skipping the instance counting
                // in the subclass's own leave; no root has been made in this case.
                super.leave(execution);
            } else if (innerActivityBehavior instanceof UserTaskActivityBehavior) {
                ((UserTaskActivityBehavior) innerActivityBehavior).planAutoCirculate((ExecutionEntity) execution, "start");
            }
        } else {
            // A running instance: the inner behaviour does the node's actual work on the child
            // execution.
            innerActivityBehavior.execute(execution);
        }
    }

    /**
     * Creates the instances of the activity for the arriving execution and returns their number.
     */
    protected abstract int createInstances(DelegateExecution execution);

    public AbstractBpmnActivityBehavior getInnerActivityBehavior() {
        return innerActivityBehavior;
    }

    /** The items the activity runs for: its participants, one instance each. */
    protected Object resolveCollection(DelegateExecution execution) {
        // Whatever the participant calculator returns for the current node is the collection; the
        // callers below treat anything that is not a Collection as empty.
        return Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
                execution.getProcessInstanceId(), execution.getCurrentActivityId(), execution.getBusinessKey(),
                execution, true);
    }

    /** The number of instances: the size of the collection. */
    protected int resolveLoopCardinality(DelegateExecution execution) {
        Object collection = resolveCollection(execution);
        // Non-collections, null included, give 0; in ParallelMultiInstanceBehavior.createInstances
        // that means no instances, and execute then passes the activity.
        return collection instanceof Collection ? ((Collection<?>) collection).size() : 0;
    }

    protected List<Object> toList(Object collection) {
        List<Object> items = new ArrayList<>();
        // Copies the elements into a new list that callers can index; a non-collection gives an
        // empty list.
        if (collection instanceof Collection) {
            items.addAll((Collection<?>) collection);
        }
        return items;
    }

    /**
     * The task the instance execution completed is its current task again when the instance leaves:
     * the completion planned the leave as a job of its own, run when the task no longer runs, so the
     * task is taken as its history keeps it (its values, the local variables it was completed with,
     * stay with the process).
     */
    protected void takeOverCompletedTask(ExecutionEntity execution) {
        // Nothing to do when a task is already attached or the execution never recorded a task id.
        if (execution.getCurrentTask() != null || execution.getCurrentTaskId() == null) {
            return;
        }
        CommandContext commandContext = Context.getCommandContext();
        HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager()
                .findById(execution.getCurrentTaskId());
        // With no history record, the execution keeps no current task and getCurrentTask later
        // returns null.
        if (task != null) {
            execution.setCurrentTaskOnly(commandContext.getTaskEntityManager().create(task.getDynamicObject()));
        }
    }

    /** The arriving execution becomes the root of the activity's instances, none of them done yet. */
    protected ExecutionEntity createRoot(DelegateExecution execution, int nrOfInstances) {
        ExecutionEntity root = (ExecutionEntity) execution;
        // The arriving execution itself becomes the root; no new execution is created for it.
        root.setMultiInstanceRoot(true);
        // Inactive while its children run; leaveActivity makes it active again.
        root.setActive(false);
        root.setVariableLocal(NUMBER_OF_INSTANCES, nrOfInstances);
        root.setVariableLocal(NUMBER_OF_COMPLETED_INSTANCES, 0);
        // Every instance starts active, so active equals the total: three participants give 3, 0
        // and 3.
        root.setVariableLocal(NUMBER_OF_ACTIVE_INSTANCES, nrOfInstances);
        return root;
    }

    /** The root of the activity's instances: the execution itself, or the one the instance runs under. */
    protected ExecutionEntity root(ExecutionEntity execution) {
        // Any execution that is not a root is taken to run under the root, so its parent is
        // returned as is.
        return execution.isMultiInstanceRoot() ? execution : execution.getParent();
    }

    /**
     * Whether the activity is done now that an instance ended with the given number done: its
     * completion rule (the participant calculator's, CalculatorConstants.COMPLETION) says so, or all
     * its instances are done.
     */
    protected boolean isActivityDone(DelegateExecution execution, ExecutionEntity root, int completed) {
        // The calculator is asked first and can finish early: with 3 instances and 2 done, the
        // count alone gives false. A root missing nrOfInstances reads 0, so the count then always
        // gives true.
        return Context.getProcessEngineConfiguration().getParticipantCalculator().hasCompleted(execution)
                || completed >= getLoopVariable(root, NUMBER_OF_INSTANCES);
    }

    /**
     * The activity is left (done, or by a jump from the instance execution): the task of the
     * execution to use gets the way it was left and is returned.
     */
    protected TaskEntity handleTaskLeave(DelegateExecution execution, boolean jump, ExecutionEntity executionToUse) {
        TaskEntity task = executionToUse.getCurrentTask();
        // Only a jump marks the task; otherwise the task is returned untouched, and it may be
        // null.
        if (task != null && jump) {
            task.setExecutionType("jump");
        }
        return task;
    }

    /** Whether the instance's task was skipped by an add sign before it, which skips the node's task with it. */
    protected boolean skippedByAddSignBefore(TaskEntity task) {
        // Null-safe: a missing task gives false before any of its fields are read.
        return task != null && WfUtils.isNotEmpty(task.getParentTaskId()) && task.getParentTaskInstance() == null
                && AddSignConstant.ADDSIGNBEFORE.equals(task.getVariableLocal("dynType"));
    }

    /**
     * All instances needed are done: whether the activity itself is done now and the root
     * execution leaves it. A plain multi-instance activity is.
     */
    protected boolean completeNormalLevel(DelegateExecution execution, Activity activity) {
        // Overriding subclasses can hold the root back; with true, isActivityDone alone decides.
        return true;
    }

    /** The activity is left: the instances end (their records with them) and the root goes on. */
    protected void leaveActivity(ExecutionEntity root) {
        ExecutionEntityManager executionEntityManager = Context.getCommandContext().getExecutionEntityManager();
        // Each child's records are ended while it still exists; the children are deleted only
        // afterwards.
        for (ExecutionEntity instance : executionEntityManager.findChildExecutionsByParentExecutionId(root.getId())) {
            endInstance(instance);
        }
        executionEntityManager.deleteChildrenExecutions(root.getId());
        // The root flags are restored before the exit, so later code sees a plain active
        // execution.
        root.setMultiInstanceRoot(false);
        root.setActive(true);
        // Reset to the activity, so the outgoing flows queued below are those of this node.
        root.setCurrentFlowElement(activity);
        if (innerActivityBehavior instanceof UserTaskActivityBehavior) {
            ((UserTaskActivityBehavior) innerActivityBehavior).decided(root);
        }
        // super.leave plans the outgoing flows directly, rather than going through the subclass's
        // leave.
        super.leave(root);
    }

    /**
     * An instance ends: its activity record, and the user node record (wf_hiuseractinst) its task
     * wrote when it was made, as a task's own completion ends them.
     */
    protected void endInstance(ExecutionEntity instance) {
        CommandContext commandContext = Context.getCommandContext();
        // Both records are identified by the instance's process instance id and current activity
        // instance id.
        commandContext.getHiUserActInstEntityManager().makeEnd(instance.getProcessInstanceId(),
                instance.getCurrentActInstId());
        commandContext.getHistoryManager().recordActivityEnd(instance, null);
    }

    protected int getLoopVariable(DelegateExecution execution, String name) {
        Object value = execution.getVariableLocal(name);
        // Missing or non-numeric values read as 0: a missing nrOfCompletedInstances plus one gives
        // 1.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
