/*
 * Each record method first checks the configured level, then finds the history row through the
 * command context's entity managers, changes it and writes it back; a missing row is skipped
 * silently. Process and activity records need ACTIVITY, task and participant records need AUDIT,
 * and dynamic resources and feedback are mirrored at any level but NONE. Activity instances are
 * chained: a new one points back to the execution's current instance, that instance is pointed
 * forward to it, and the execution then remembers the new one. Recorded times come from the engine
 * clock.
 */
package kd.bos.workflow.engine.impl.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionRuleInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * Keeps the history tables in step with the runtime: process instances, activity instances,
 * tasks and their participants, and mirrors of variables, dynamic resources and feedback. Nothing
 * is recorded below the configured history level.
 */
public class DefaultHistoryManager implements HistoryManager {

    /**
     * These are the activity types whose new instances get execution type byAuto in
     * createHistoricActivityInstanceEntity; each is matched exactly against the flow element's
     * type string.
     */
    private static final List<String> AUTO_PASSED_TYPES = Arrays.asList("WaitTask", "BroadcastTask", "AutoTask", "RPATask",
            "NotifyTask", "InclusiveGateway");

    /**
     * Set once in the constructor; every level check in this class compares against it.
     */
    private final HistoryLevel historyLevel;

    public DefaultHistoryManager(HistoryLevel historyLevel) {
        this.historyLevel = historyLevel;
    }

    @Override
    public boolean isHistoryLevelAtLeast(HistoryLevel level) {
        // Returns true when the configured level is the given one or higher. For example, a
        // configured AUDIT level asked about ACTIVITY answers true, and asked about FULL answers
        // false.
        return historyLevel.isAtLeast(level);
    }

    @Override
    public boolean isHistoryEnabled() {
        // Any level above NONE counts; the mirrors of dynamic resources and feedback use this
        // weaker check instead of a level comparison.
        return historyLevel != HistoryLevel.NONE;
    }

    private CommandContext ctx() {
        // Read again on each call rather than kept, so the managers always come from the command
        // context that is current at that moment.
        return Context.getCommandContext();
    }

    private static Long durationSince(Date start, Date end) {
        // Returns null when the start is unknown, so a row without a create date gets no duration.
        // Otherwise it returns milliseconds: a start of 10:00:00.000 and an end of 10:00:01.500
        // give 1500. The end must not be null, and every caller passes now().
        return start == null ? null : end.getTime() - start.getTime();
    }

    private Date now() {
        // Uses the engine configuration's clock rather than the system time, so a changed engine
        // clock changes every recorded time.
        return Context.getProcessEngineConfiguration().getClock().getCurrentTime();
    }

    // ---------------------------------------------------------------- process instances

    @Override
    public void recordProcessInstanceEnd(Long id, String endActivityId, String deleteReason, String state) {
        // Process records are kept from ACTIVITY up; below that, nothing is even looked up.
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricProcessInstanceEntityManager manager = ctx().getHistoricProcessInstanceEntityManager();
        // An id with no history row leaves nothing to end, and no row is created here.
        HistoricProcessInstanceEntity processInstance = manager.findById(id);
        if (processInstance != null) {
            Date end = now();
            processInstance.setEndTime(end);
            // The duration runs from the history row's create date to the same end instant set
            // just above.
            processInstance.setDurationInMillis(durationSince(processInstance.getCreateDate(), end));
            processInstance.setEndActivityId(endActivityId);
            processInstance.setDeleteReason(deleteReason);
            processInstance.setEndType(state);
            manager.update(processInstance);
        }
    }

    @Override
    public void recordProcessInstanceStart(ExecutionEntity processInstance, FlowElement startElement) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricProcessInstanceEntityManager manager = ctx().getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity historic = manager.create(processInstance);
        // A null start element leaves the start activity empty instead of failing.
        historic.setStartActivityId(startElement == null ? null : startElement.getId());
        manager.insert(historic);
    }

    @Override
    public void recordProcessInstanceNameChange(Long id, ILocaleString newName) {
        updateProcessInstance(id, processInstance -> processInstance.setName(newName));
    }

    @Override
    public void recordSubProcessInstanceStart(ExecutionEntity processInstance, ExecutionEntity superExecution,
            FlowElement flowElement) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricProcessInstanceEntityManager manager = ctx().getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity historic = manager.create(processInstance);
        // The parent link takes the super execution's process instance id, not the execution's own
        // id, so the sub-process row points at the parent process instance.
        historic.setSuperProcessInstanceId(superExecution.getProcessInstanceId());
        historic.setStartActivityId(flowElement == null ? null : flowElement.getId());
        manager.insert(historic);
    }

    @Override
    public void recordProcessDefinitionChange(Long id, Long processDefinitionId) {
        updateProcessInstance(id, processInstance -> processInstance.setProcessDefinitionId(processDefinitionId));
    }

    @Override
    public void updateProcessBusinessKeyInHistory(ExecutionEntity executionEntity) {
        updateProcessInstance(executionEntity.getProcessInstanceId(),
                processInstance -> processInstance.setBusinessKey(executionEntity.getBusinessKey()));
    }

    /**
     * Shared by the single-field process updates: check the level, load by id, apply the change,
     * then save. An unknown id is ignored.
     */
    private void updateProcessInstance(Long id, Consumer<HistoricProcessInstanceEntity> change) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricProcessInstanceEntityManager manager = ctx().getHistoricProcessInstanceEntityManager();
        HistoricProcessInstanceEntity processInstance = manager.findById(id);
        if (processInstance != null) {
            change.accept(processInstance);
            manager.update(processInstance);
        }
    }

    // ---------------------------------------------------------------- activity instances

    @Override
    public void recordActivityStart(ExecutionEntity execution) {
        // Nothing is recorded when the execution has no activity id, and in that case its current
        // activity instance reference is left unchanged.
        if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) && execution.getActivityId() != null) {
            HistoricActivityInstanceEntityManager manager = ctx().getHistoricActivityInstanceEntityManager();
            HistoricActivityInstanceEntity activityInstance = createHistoricActivityInstanceEntity(execution);
            // a flow is reached from the node it leaves, a node from the flow taken to it
            HistoricActivityInstanceEntity source = execution.getCurrentActInstId() == null ? null
                    : manager.findById(execution.getCurrentActInstId());
            // The back link is set before the insert, so the new row is written with it. The
            // source's forward link uses the new row's id and is saved afterwards with a separate
            // update.
            if (source != null) {
                activityInstance.setSourceElementId(source.getId());
            }
            manager.insert(activityInstance);
            if (source != null) {
                source.setTargetElementId(activityInstance.getId());
                manager.update(source);
            }
            // The execution now points at the new instance, so its next recordActivityStart links
            // from this one. For example, node A, then flow f, then node B are chained A to f to
            // B.
            execution.setCurrentActInstId(activityInstance.getId());
        }
    }

    @Override
    public void recordActivityEnd(ExecutionEntity execution, String eventType) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        // Only an unfinished instance of the execution's current activity is ended; none is
        // created when it is missing.
        HistoricActivityInstanceEntity activityInstance = findActivityInstance(execution, false, false);
        if (activityInstance != null) {
            Date end = now();
            activityInstance.setEndTime(end);
            Long duration = durationSince(activityInstance.getCreateDate(), end);
            // A row without a create date ends with duration 0, unlike process and task rows,
            // which keep null.
            activityInstance.setDurationInMillis(duration == null ? 0L : duration);
            ctx().getHistoricActivityInstanceEntityManager().update(activityInstance);
        }
    }

    @Override
    public HistoricActivityInstanceEntity findActivityInstance(ExecutionEntity execution, boolean create,
            boolean skipUnjoinTask) {
        // Looks only at instances of this execution and activity that have not ended; the first
        // acceptable one, in the order the manager returns them, wins.
        List<HistoricActivityInstanceEntity> unfinished = ctx().getHistoricActivityInstanceEntityManager()
                .findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(),
                        execution.getActivityId());
        for (HistoricActivityInstanceEntity activityInstance : unfinished) {
            // With skipUnjoinTask set, instances without a task id are passed over; without it,
            // the first unfinished instance is taken.
            if (!skipUnjoinTask || activityInstance.getTaskId() != null) {
                return activityInstance;
            }
        }
        // With create set, a fresh instance is inserted when none fits. Unlike in
        // recordActivityStart, it gets no source link and does not become the execution's current
        // instance.
        if (create) {
            HistoricActivityInstanceEntity activityInstance = createHistoricActivityInstanceEntity(execution);
            ctx().getHistoricActivityInstanceEntityManager().insert(activityInstance);
            return activityInstance;
        }
        return null;
    }

    @Override
    public HistoricActivityInstanceEntity createHistoricActivityInstanceEntity(ExecutionEntity executionEntity) {
        HistoricActivityInstanceEntity activityInstance = ctx().getHistoricActivityInstanceEntityManager().create();
        activityInstance.setProcessInstanceId(executionEntity.getProcessInstanceId());
        activityInstance.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        activityInstance.setExecutionId(executionEntity.getId());
        activityInstance.setActivityId(executionEntity.getActivityId());
        // the node's pass: "1" when first entered, one piece more each time the process comes back into
        // it after its last pass ended ("1_2", "1_2_3"); the instances of an unfinished pass share it
        String cycle = "1";
        // Trace: given ended passes with cycles "1" and "1_2", "1" yields "1_2", "1_2" yields
        // "1_2_3", and the longest, "1_2_3", is kept. If an unfinished pass is met, its cycle
        // replaces whatever was computed so far and the loop stops.
        for (HistoricActivityInstanceEntity pass : ctx().getHistoricActivityInstanceEntityManager()
                .findByActivityId(executionEntity.getProcessInstanceId(), executionEntity.getActivityId())) {
            if (pass.getEndTime() == null) {
                cycle = pass.getCycle();
                break;
            }
            String next = pass.getCycle() + "_" + (pass.getCycle().split("_").length + 1);
            // Only the longest candidate is kept. Each candidate adds one piece to its pass ("1_2"
            // splits into 2 pieces, giving "1_2_3"), so the pass with the most pieces decides the
            // result.
            cycle = next.length() > cycle.length() ? next : cycle;
        }
        activityInstance.setCycle(cycle);
        activityInstance.setActivityName(executionEntity.getActivityName());
        FlowElement element = executionEntity.getCurrentFlowElement();
        // A null current flow element leaves the activity type null, which in turn makes the
        // execution type null below, since null is not in AUTO_PASSED_TYPES.
        activityInstance.setActivityType(element == null ? null : element.getType());
        // a user, approval or joint node (and each member) is handled by hand until it is passed otherwise
        // (recordActivityExecutionType), as its task is; a node the engine passes by itself, those the next-node
        // calculation names so (GetNextUseableUserTaskNodeCmd), automatically; events, flows and the rest have no type
        activityInstance.setExecutionType(element instanceof UserTask ? "byHand"
                : AUTO_PASSED_TYPES.contains(activityInstance.getActivityType()) ? "byAuto" : null);
        activityInstance.setEntityNumber(executionEntity.getEntityNumber());
        activityInstance.setBusinessKey(executionEntity.getBusinessKey());
        activityInstance.setBillNo(executionEntity.getBillNo());
        // This creation time is the start that the later end and duration are measured from.
        activityInstance.setCreateDate(now());
        return activityInstance;
    }

    @Override
    public void recordActivityExecutionType(ExecutionEntity execution, String executionType, String skipReason) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricActivityInstanceEntityManager manager = ctx().getHistoricActivityInstanceEntityManager();
        // Every unfinished instance of the execution at its current activity gets the new type,
        // not only the first one found.
        for (HistoricActivityInstanceEntity activityInstance : manager
                .findUnfinishedHistoricActivityInstancesByExecutionAndActivityId(execution.getId(), execution.getActivityId())) {
            activityInstance.setExecutionType(executionType);
            manager.update(activityInstance);
        }
    }

    @Override
    public void recordOtherBranchActivityExecutionType(ExecutionEntity execution, String type) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        HistoricActivityInstanceEntityManager manager = ctx().getHistoricActivityInstanceEntityManager();
        for (HistoricActivityInstanceEntity activityInstance : manager
                .findUnfinishedHistoricActivityInstancesByProcessInstanceId(execution.getProcessInstanceId())) {
            // All unfinished instances in the process except those of the given execution, that
            // is, the other branches, get the type.
            if (!execution.getId().equals(activityInstance.getExecutionId())) {
                activityInstance.setExecutionType(type);
                manager.update(activityInstance);
            }
        }
    }

    // ---------------------------------------------------------------- tasks

    @Override
    public void recordTaskCreated(TaskEntity task, ExecutionEntity executionEntity) {
        // Task history starts at AUDIT; at ACTIVITY only the activity instance learns the task id,
        // through recordTaskId.
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        HistoricTaskInstanceEntityManager manager = ctx().getHistoricTaskInstanceEntityManager();
        manager.insert(manager.create(task, executionEntity));
    }

    @Override
    public void recordTaskAssignment(TaskEntity task) {
        // Copies the runtime task's current assignee. Unlike recordTaskAssigneeChange, it does not
        // touch the activity row.
        updateTask(task.getId(), historic -> {
            historic.setAssigneeId(task.getAssigneeId());
            historic.setAssignee(task.getAssignee());
        });
    }

    @Override
    public void recordTaskClaim(TaskEntity task) {
        // The claim time is taken before the lookup; updateTask still drops it below AUDIT or when
        // the task has no history row.
        Date claimTime = now();
        updateTask(task.getId(), historic -> historic.setClaimTime(claimTime));
    }

    @Override
    public void recordTaskId(TaskEntity task) {
        // A task without an execution has no activity instance to mark, so nothing is done.
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY) || task.getExecution() == null) {
            return;
        }
        // create is true, so when the execution has no unfinished instance a new one is inserted,
        // and the task id always lands on some activity row.
        HistoricActivityInstanceEntity activityInstance = findActivityInstance(task.getExecution(), true, false);
        if (activityInstance != null) {
            activityInstance.setTaskId(task.getId());
            activityInstance.setParentTaskId(task.getParentTaskId());
            activityInstance.setAssigneeId(task.getAssigneeId());
            activityInstance.setAssignee(task.getAssignee());
            ctx().getHistoricActivityInstanceEntityManager().update(activityInstance);
        }
    }

    @Override
    public void recordTaskEnd(Long taskId, String deleteReason) {
        // One instant serves as both the end time and the end of the duration; a task row without
        // a create date gets a null duration.
        Date end = now();
        updateTask(taskId, historic -> {
            historic.setEndTime(end);
            historic.setDeleteReason(deleteReason);
            historic.setDurationInMillis(durationSince(historic.getCreateDate(), end));
        });
    }

    @Override
    public void recordTaskAssigneeChange(Long taskId, Long userId, ILocaleString assigneeName) {
        updateTask(taskId, historic -> {
            historic.setAssigneeId(userId);
            historic.setAssignee(assigneeName);
        });
        // the task's activity record carries its handler too (the process window lists it)
        HistoricActivityInstanceEntityManager activities = ctx().getHistoricActivityInstanceEntityManager();
        // The activity row is looked up from ACTIVITY up, separately from the AUDIT check the task
        // row needs. At ACTIVITY level, the activity's handler therefore changes while no task row
        // is touched.
        HistoricActivityInstanceEntity activity = isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)
                ? activities.findActivityByTaskId(taskId) : null;
        if (activity != null) {
            activity.setAssigneeId(userId);
            activity.setAssignee(assigneeName);
            activities.update(activity);
        }
    }

    @Override
    public void recordTaskOwnerChange(Long taskId, Long ownerId, String ownerName) {
        updateTask(taskId, historic -> {
            historic.setOwnerId(ownerId);
            // The plain owner name is wrapped in a new LocaleString for the history row.
            historic.setOwner(new LocaleString(ownerName));
        });
    }

    @Override
    public void recordTaskNameChange(Long taskId, String taskName) {
        updateTask(taskId, historic -> historic.setName(new LocaleString(taskName)));
    }

    @Override
    public void recordTaskDescriptionChange(Long taskId, String description) {
        updateTask(taskId, historic -> historic.setDescription(new LocaleString(description)));
    }

    @Override
    public void recordTaskDueDateChange(Long taskId, Date dueDate) {
        updateTask(taskId, historic -> historic.setDueDate(dueDate));
    }

    @Override
    public void recordTaskPriorityChange(Long taskId, int priority) {
        updateTask(taskId, historic -> historic.setPriority(priority));
    }

    @Override
    public void recordTaskCategoryChange(Long taskId, String category) {
        updateTask(taskId, historic -> historic.setCategory(category));
    }

    @Override
    public void recordTaskFormKeyChange(Long taskId, String formKey) {
        updateTask(taskId, historic -> historic.setFormKey(formKey));
    }

    @Override
    public void recordTaskParentTaskIdChange(Long taskId, Long parentTaskId) {
        updateTask(taskId, historic -> historic.setParentTaskId(parentTaskId));
    }

    @Override
    public void recordTaskExecutionIdChange(Long taskId, Long executionId) {
        updateTask(taskId, historic -> historic.setExecutionId(executionId));
    }

    @Override
    public void recordTaskDefinitionKeyChange(Long taskId, String definitionKey) {
        updateTask(taskId, historic -> historic.setTaskDefinitionKey(definitionKey));
    }

    @Override
    public void recordTaskProcessDefinitionChange(Long taskId, Long processDefinitionId) {
        updateTask(taskId, historic -> historic.setProcessDefinitionId(processDefinitionId));
    }

    @Override
    public void recordTaskExecutionTypeChange(Long taskId, String type) {
        updateTask(taskId, historic -> historic.setExecutionType(type));
    }

    private void updateTask(Long taskId, Consumer<HistoricTaskInstanceEntity> change) {
        // A null task id does nothing, and so does a task without a history row.
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT) || taskId == null) {
            return;
        }
        HistoricTaskInstanceEntityManager manager = ctx().getHistoricTaskInstanceEntityManager();
        HistoricTaskInstanceEntity historic = manager.findById(taskId);
        if (historic != null) {
            change.accept(historic);
            manager.update(historic);
        }
    }

    /**
     * The task's participants change: the performer's participant records (all of them for
     * performer 0) are hidden, and the new participants get a record each.
     */
    @Override
    public void recordTaskParticipant(Long taskId, Long performerId, List<Long> decisionConclusions) {
        if (!isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            return;
        }
        HistoricIdentityLinkEntityManager manager = ctx().getHistoricIdentityLinkEntityManager();
        List<HistoricIdentityLinkEntity> links = manager
                .findByQueryFilters(new QFilter[] {new QFilter("taskid", "=", taskId)});
        List<Long> present = new ArrayList<>();
        for (HistoricIdentityLinkEntity link : links) {
            // With no performer (null or 0), every link whose user is not among the new
            // participants is hidden; with a performer, only that performer's links are hidden.
            // Example: links for users 1, 2 and 3, performer 0 and new list [2, 4]: 1 and 3 are
            // hidden, 2 stays, and 4 gets a new record. decisionConclusions must not be null,
            // since it is searched and iterated.
            boolean replaced = (performerId == null || performerId == 0L)
                    ? !decisionConclusions.contains(link.getUserId())
                    : performerId.equals(link.getUserId());
            if (replaced) {
                link.setDisplay(Boolean.FALSE);
                manager.update(link);
            } else if (!Boolean.FALSE.equals(link.isDisplay())) {
                present.add(link.getUserId());
            }
        }
        // The task row only supplies the process instance id; without a task row, the new links
        // have none.
        HistoricTaskInstanceEntity task = ctx().getHistoricTaskInstanceEntityManager().findById(taskId);
        for (Long userId : decisionConclusions) {
            if (present.contains(userId)) {
                continue;
            }
            HistoricIdentityLinkEntity link = manager.create();
            link.setTaskId(taskId);
            link.setUserId(userId);
            link.setType("participant");
            link.setDisplay(Boolean.TRUE);
            if (task != null) {
                link.setProcessInstanceId(task.getProcessInstanceId());
            }
            manager.insert(link);
        }
    }

    @Override
    public void recordIdentityLinkCreated(IdentityLinkEntity identityLink) {
        // Mirrored at AUDIT, the same level as the participant records above.
        if (isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            mirror(identityLink, "wf_hiparticipant");
        }
    }

    @Override
    public void deleteHistoricIdentityLink(Long id) {
        if (isHistoryLevelAtLeast(HistoryLevel.AUDIT)) {
            ctx().getHistoricIdentityLinkEntityManager().delete(id);
        }
    }

    // ---------------------------------------------------------------- mirrors of runtime rows

    @Override
    public void recordVariableCreate(VariableInstanceEntity variable) {
        // Variables are mirrored from ACTIVITY up; create and update share mirror, which inserts a
        // new row or overwrites the existing one.
        if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            mirror(variable, "wf_hivarinst");
        }
    }

    @Override
    public void recordVariableUpdate(VariableInstanceEntity variable) {
        if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            mirror(variable, "wf_hivarinst");
        }
    }

    @Override
    public void recordVariableRemoved(VariableInstanceEntity variable) {
        if (isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            // Deletes by the runtime variable's id, the same id the mirror was stored under.
            DeleteServiceHelper.delete("wf_hivarinst", new QFilter[] {new QFilter("id", "=", variable.getId())});
        }
    }

    @Override
    public void recordDynResourceCreated(DynamicResourceEntity dynamicResourceEntity) {
        // Dynamic resources and feedback are mirrored whenever history is enabled at all, a lower
        // bar than ACTIVITY.
        if (isHistoryEnabled()) {
            mirror(dynamicResourceEntity, "wf_hidynamicresource");
        }
    }

    @Override
    public void recordDynResourceUpdated(DynamicResourceEntity dynamicResourceEntity) {
        if (isHistoryEnabled()) {
            mirror(dynamicResourceEntity, "wf_hidynamicresource");
        }
    }

    @Override
    public void recordFeedbackEntityCreated(FeedbackEntity feedbackEntity) {
        if (isHistoryEnabled()) {
            mirror(feedbackEntity, "wf_hifeedback");
        }
    }

    @Override
    public void recordFeedbackEntityDelete(Long id) {
        if (isHistoryEnabled()) {
            // Removes the mirrored row by the same id it was saved under.
            DeleteServiceHelper.delete("wf_hifeedback", new QFilter[] {new QFilter("id", "=", id)});
        }
    }

    @Override
    public void recordConditionRuleInstance(String conditionalRule, ExecutionEntity executionEntity, String logMsg,
            String key, String businessKey) {
        if (!isHistoryLevelAtLeast(HistoryLevel.ACTIVITY)) {
            return;
        }
        // A rule evaluation is logged as a finished, zero-length instance: the create date and end
        // time share one instant.
        HistoricConditionRuleInstanceEntity instance = ctx().getHistoricConditionRuleInstanceEntityManager().create();
        instance.setProcessDefinitionId(executionEntity.getProcessDefinitionId());
        instance.setProcessInstanceId(executionEntity.getProcessInstanceId());
        instance.setExecutionId(executionEntity.getId());
        instance.setActivityId(executionEntity.getActivityId());
        // Ties the log to the activity instance that recordActivityStart last set on the
        // execution.
        instance.setActivityInstId(executionEntity.getCurrentActInstId());
        instance.setExpression(conditionalRule);
        Date now = now();
        instance.setCreateDate(now);
        instance.setEndTime(now);
        instance.setDurationInMillis(0L);
        instance.setBusinessKey(businessKey);
        instance.setKey(key);
        instance.setLogMsg(logMsg);
        ctx().getHistoricConditionRuleInstanceEntityManager().insert(instance);
    }

    /** Writes the runtime row's values, under the same id, into its history table (insert or update). */
    private void mirror(Entity entity, String historicEntityName) {
        DynamicObject source = entity.getDynamicObject();
        // An existing history row is loaded first, so mirroring the same id again overwrites that
        // row instead of adding a second one.
        DynamicObject historic = BusinessDataServiceHelper.loadSingle(entity.getId(), historicEntityName);
        if (historic == null) {
            historic = BusinessDataServiceHelper.newDynamicObject(historicEntityName);
        }
        // Copies every property of the runtime row's type by name, so it depends on the history
        // entity having the same property names.
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            historic.set(property.getName(), source.get(property.getName()));
        }
        // Saved at once and one row at a time, directly rather than through the command's entity
        // cache.
        SaveServiceHelper.save(new DynamicObject[] {historic});
    }
}
