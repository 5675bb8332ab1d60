/*
 * Creates user tasks and completes them. execute builds the task, works out its participants,
 * inserts it, links the users, records the user-node row used for withdraw, plans circulation and
 * announces the task. trigger ends that row, applies the decision through decided and leaves.
 * recordUserActInst is static and is also called by the join gateway to record a waiting branch
 * with no task and a join flag. The execution's current task is shared state: it is cleared or
 * kept on arrival, set to the new task before and after insert, and read back by decided.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.asyncexecutor.JobManager;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * A task for people: arriving creates the task, with the node's subject, for the participants the
 * node's participant settings give (named on it, each linked to it as a participant, their delegates added) and
 * the execution waits; the node's page parameters are kept for the task, and the node's automatic
 * coordinators get a coordination job once the task is announced. The node reached is recorded for the
 * withdraw (wf_hiuseractinst: the user node or start before it and the nodes passed between them), and
 * the record ends when the task is completed: the execution is triggered and leaves; inside a fork, its
 * decision's type is the result of its branch. The node's automatic circulation goes out as its trigger says.
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    /** The decision a task was completed with: its number and its type. */
    private static final String[] DECISION = {"auditNumber", "auditType"};

    protected UserTask userTask;

    public UserTaskActivityBehavior(UserTask userTask) {
        this.userTask = userTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // The task the execution last held, if any, is looked up in history to decide whether it
        // stays as the current task.
        HistoricTaskInstanceEntity ended = executionEntity.getCurrentTaskId() == null ? null
                : commandContext.getHistoricTaskInstanceEntityManager().findById(executionEntity.getCurrentTaskId());
        // The previous task is kept only when it is a YunzhijiaTask with no parent task; any other
        // task, or none, is cleared.
        if (ended == null || !"YunzhijiaTask".equals(ended.getCategory()) || WfUtils.isNotEmpty(ended.getParentTaskId())) {
            executionEntity.setCurrentTask(null); // the task completed at the node before is no task of this node
        } // a joint's own task (not a member's, as in series) stays: the previous handlers are its members
        TaskEntity task = buildTaskEntity(execution);
        // The new task is set once here, before the participant and subject steps, and again after
        // insert.
        executionEntity.setCurrentTask(task);
        List<Long> userIds = getParticipants(execution);
        // The participants are written onto the task; the flag, false when the node has no
        // participant settings, tells the helper whether an empty list is allowed.
        TaskBehaviorUtil.updateParticipantVariable(task, userIds,
                userTask.getParticipant() != null && userTask.getParticipant().isAllowNoneParticipant());
        TaskBehaviorUtil.calcTaskSubject(userTask, task, execution.getBusinessKey());
        task.setParticipantName(commandContext.getProcessEngineConfiguration().getTaskHelper().getParticipantName(userIds));
        commandContext.getTaskEntityManager().insert(task, executionEntity);
        executionEntity.setCurrentTask(task); // stored now that the task has its id
        // The LinkedHashSet drops repeated user ids while keeping their order, so each user gets
        // exactly one participant link.
        for (Long userId : new LinkedHashSet<>(userIds)) {
            task.addUserIdentityLink(userId, TaskEntityImpl.PARTICIPANT);
        }
        TaskHelper.planSavePageParameter(userTask, task);
        // No join flag is passed, so the record takes the flag of the current activity record.
        recordUserActInst(commandContext, executionEntity, task, null);
        if (multiInstanceActivityBehavior == null) {
            planAutoCirculate(executionEntity, "start"); // a joint audit's node circulates once, as its tasks are made
        }
        // The coordinators are worked out before delegation because the delegate step and the
        // coordination job both take them.
        List<Long> autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, executionEntity, task,
                userTask);
        TaskBehaviorUtil.taskDelegate(task, userIds, autoCoordinatorIds);
        // canCreateTodo always returns true here; a subclass that returns false skips the assign
        // listener, the to-do, the messages and the coordination job, but not the joint-audit
        // report below.
        if (canCreateTodo(commandContext, String.valueOf(task.getId()), execution)) {
            TaskBehaviorUtil.dispatchTaskAssignListener(task, task.getCategory());
            if (userTask.isAllowSendTodo()) {
                commandContext.getMessageService().createToDo(task);
            }
            if (!(multiInstanceActivityBehavior instanceof ParallelMultiInstanceBehavior)) { // a parallel joint audit's go as its members' tasks are reported
                ContinueProcessOperation.sendNodeMessages(commandContext, executionEntity, userTask, MessageSendModel.SENTEVT_INTASKRECEIVED);
            }
            if (autoCoordinatorIds != null && !autoCoordinatorIds.isEmpty()) {
                JobManager jobManager = commandContext.getJobManager();
                // The job is created with the current request's user id as the one acting.
                jobManager.scheduleAsyncJob(jobManager.createAutoCoordinateJob(executionEntity,
                        Long.valueOf(RequestContext.get().getUserId()), autoCoordinatorIds));
            }
        }
        // This report is sent whether or not a to-do was made.
        if (multiInstanceActivityBehavior instanceof ParallelMultiInstanceBehavior) { // a joint audit's member's task has arrived
            ((ParallelMultiInstanceBehavior) multiInstanceActivityBehavior).dealChildrenReport(executionEntity,
                    new ChildInstanceReport(task, task.getExecutionType()));
        }
    }

    /** The users the node's participant settings give. */
    protected List<Long> getParticipants(DelegateExecution execution) {
        // The process instance, node id, business key and execution are all passed to the
        // calculator, with true as its last argument.
        return Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(
                execution.getProcessInstanceId(), userTask.getId(), execution.getBusinessKey(), execution, true);
    }

    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        return TaskBehaviorUtil.buildTaskEntity(execution, userTask);
    }

    /**
     * Whether the new task is announced to its participants as a to-do.
     */
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        // By default every task is announced.
        return true;
    }

    /**
     * Records the user node reached: back along the activity records from the node, the nodes
     * without a task passed on the way (its path) up to the user node or the start before it; and
     * the participants appointed for the process then. A branch waiting at a join is recorded there
     * with no task and the join's flag.
     */
    public static void recordUserActInst(CommandContext commandContext, ExecutionEntity execution, TaskEntity task,
            String joinFlag) {
        // For example, with start S, then a condition C, then user node U: walking back from U
        // skips the flows, adds C to the path, and stops at S because S has no source, so last is
        // S and the path is [C]. If a earlier user node P with a task is met first, last is P and
        // the walk stops there.
        HistoricActivityInstanceEntityManager activityManager = commandContext.getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity current = activityManager.findById(execution.getCurrentActInstId());
        // With no activity record for the execution's current activity, nothing is recorded.
        if (current == null) {
            return;
        }
        List<PathJson> path = new ArrayList<>();
        HistoricActivityInstanceEntity last = current;
        HistoricActivityInstanceEntity source;
        // Each step follows the source link to the previous activity record; the walk stops at the
        // first record with a task or where the chain ends.
        while (WfUtils.isNotEmpty(last.getSourceElementId())
                && (source = activityManager.findById(last.getSourceElementId())) != null) {
            last = source;
            if (WfUtils.isNotEmpty(last.getTaskId())) {
                break;
            }
            // Sequence flows and the sourceless start are left out; inserting at index 0 keeps the
            // path in forward order.
            if (!"SequenceFlow".equalsIgnoreCase(last.getActivityType()) && WfUtils.isNotEmpty(last.getSourceElementId())) {
                PathJson node = new PathJson();
                node.setNodeId(last.getActivityId());
                node.setActInstId(last.getId());
                node.setExecutionId(last.getExecutionId());
                node.setJoinFlag(last.getJoinFlag());
                path.add(0, node);
            }
        }
        // the participants appointed when the node was reached, which a withdraw back to it appoints again
        Object dynParticipant = execution.getVariable("dynParticipant");
        // The value is stored under the node id plus "currentParticipant", as a JSON map from the
        // node id to the value.
        if (dynParticipant != null) {
            execution.setVariable(current.getActivityId() + "currentParticipant",
                    SerializationUtils.toJsonString(Collections.singletonMap(current.getActivityId(), dynParticipant)));
        }
        HiUserActInstEntityManager manager = commandContext.getHiUserActInstEntityManager();
        HiUserActInstEntity record = manager.create();
        // A new record's modify date equals its create date.
        record.setCreateDate(WfUtils.now());
        record.setModifyDate(record.getCreateDate());
        record.setProinstId(execution.getProcessInstanceId());
        record.setBusinesskey(execution.getBusinessKey());
        record.setCurrentActId(current.getActivityId());
        record.setCurrentActinstId(current.getId());
        record.setCurrentNodeName(current.getActivityName());
        // a joint audit's member records the node for the joint's execution, which holds the node as a user node's does
        ExecutionEntity holder = execution.getParent() != null && execution.getParent().isMultiInstanceRoot()
                ? execution.getParent() : execution;
        record.setCurrentExecutionId(holder.getId());
        record.setExecutionId(holder.getId());
        record.setTaskId(task == null ? null : task.getId());
        // An explicit join flag, given for a branch waiting at a join, wins over the activity
        // record's own flag.
        record.setJoinFlag(joinFlag == null ? current.getJoinFlag() : joinFlag);
        record.setLastUserNodeActId(last.getActivityId());
        record.setLastNodeActinstId(last.getId());
        record.setLastNodeName(last.getActivityName());
        // An empty path is stored as null, not as an empty JSON list.
        record.setPathJson(path.isEmpty() ? null : SerializationUtils.toJsonString(path));
        manager.insert(record);
        // the arrivals a join this execution passed took in making no task of its own (their records ended there, with its
        // flag) go on with it, each through its own arrival at the join, which a withdraw of its branch takes back
        for (int i = 0; i < path.size(); i++) {
            // Only path nodes that carry a join flag and were passed by this same holder execution
            // are looked up; every other node yields an empty list. For each such node, every
            // user-node record at that activity instance with that flag is taken over.
            for (HiUserActInstEntity arrival : WfUtils.isEmpty(path.get(i).getJoinFlag())
                    || !holder.getId().equals(path.get(i).getExecutionId()) ? new ArrayList<HiUserActInstEntity>()
                    : manager.findByQueryFilters(new QFilter[] {new QFilter("currentActInstId", "=", path.get(i).getActInstId()),
                            new QFilter("joinFlag", "=", path.get(i).getJoinFlag())})) {
                // The arrival's own execution supplies its own activity instance at the join.
                ExecutionEntity waiting = commandContext.getExecutionEntityManager().findById(arrival.getExecutionId());
                List<PathJson> passed = WfUtils.isEmpty(arrival.getPathJson()) ? new ArrayList<>()
                        : SerializationUtils.fromJsonStringToList(arrival.getPathJson(), PathJson.class);
                PathJson own = new PathJson();
                own.setNodeId(path.get(i).getNodeId());
                own.setActInstId(waiting.getCurrentActInstId());
                own.setExecutionId(waiting.getId());
                own.setJoinFlag(path.get(i).getJoinFlag());
                passed.add(own);
                // The arrival's path becomes its old path, then its own entry at the join, then
                // the nodes passed after the join. For example, with path [J, X] and J flagged, an
                // arrival's [A] becomes [A, J(own), X].
                passed.addAll(path.subList(i + 1, path.size()));
                arrival.setPathJson(SerializationUtils.toJsonString(passed));
                arrival.setJoinFlag(record.getJoinFlag());
                arrival.setCurrentActId(record.getCurrentActId());
                arrival.setCurrentActinstId(record.getCurrentActinstId());
                arrival.setCurrentNodeName(record.getCurrentNodeName());
                arrival.setCurrentExecutionId(holder.getId());
                // Clearing the end time reopens a record that the join had ended.
                arrival.setEndTime(null);
                manager.update(arrival);
            }
        }
    }

    /**
     * The node's automatic circulation goes out (CirculateJobHandler) when its trigger is one of
     * the moments given: "start" when the task is made, "end" or the decision's number when the
     * task is completed.
     */
    protected void planAutoCirculate(ExecutionEntity execution, String... moments) {
        CirculateModel circulateModel = userTask.getCirculateModel();
        // Nothing goes out without a circulation model, when its match flag is off, when it has no
        // circulate setting, or when its trigger is not among the given moments; a null moment,
        // such as a missing decision number, never matches a set trigger.
        if (circulateModel == null || !circulateModel.isCirculateWhenMatch() || circulateModel.getCirculate() == null
                || !Arrays.asList(moments).contains(circulateModel.getCirculate().getTrigger())) {
            return;
        }
        JobManager jobManager = Context.getCommandContext().getJobManager();
        // The job is created with the current request's user id.
        jobManager.scheduleAsyncJob(jobManager.createCirculateJob(execution,
                Long.valueOf(RequestContext.get().getUserId()), null, null));
    }

    private static String valueOf(HistoricVariableInstanceEntity variable) {
        // Returns null for a missing variable or a null value, and the string form otherwise.
        return variable == null || variable.getValue() == null ? null : String.valueOf(variable.getValue());
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        // The user-node record for this activity instance is ended before the decision is applied
        // and before the execution leaves.
        Context.getCommandContext().getHiUserActInstEntityManager().makeEnd(execution.getProcessInstanceId(),
                executionEntity.getCurrentActInstId());
        decided(executionEntity);
        leaveByRightWay(execution);
    }

    /**
     * The node is decided with the decision its execution's task was completed with (a joint audit's:
     * the node's task, as its voting rule summed it up): its circulation goes out at "end" or at that
     * decision, and inside a fork the decision's type is the result of its branch.
     */
    void decided(ExecutionEntity executionEntity) {
        // With no current task the map is empty: circulation then matches only an "end" trigger,
        // and no fork result is set.
        Map<String, HistoricVariableInstanceEntity> decision = executionEntity.getCurrentTaskId() == null
                ? Collections.emptyMap()
                : Context.getCommandContext().getHistoricVariableInstanceEntityManager()
                        .findHistoricVariableInstancesByTaskIdAndVarNames(executionEntity.getCurrentTaskId(), DECISION);
        planAutoCirculate(executionEntity, "end", valueOf(decision.get(DECISION[0])));
        if (decision.get(DECISION[1]) != null) {
            // Only a recorded audit type sets the branch's fork result, keyed by this node's id.
            ForkJoinUtils.setItemForkResult(executionEntity, userTask.getId(), valueOf(decision.get(DECISION[1])));
        }
    }
}
