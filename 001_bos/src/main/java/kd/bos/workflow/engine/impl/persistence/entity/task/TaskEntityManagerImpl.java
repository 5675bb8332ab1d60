/*
 * Keeps running workflow tasks in wf_task and their history in step. Each create, assignee, owner
 * or execution-type change writes the task row first and then reports the change to the history
 * manager. deleteTask works from the sub-tasks upward, then removes participants and the history
 * record before the row, and recoverTask rebuilds a task and its participants from their historic
 * records. The list and count queries join t_wf_task to participant or relation rows; a shared
 * where-builder adds bind values to one params list in the same order as its placeholders, and the
 * results go through queryPage or count. Several methods read the current command context, so they
 * must run inside a command.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * Running tasks (wf_task). History is written through the configuration's history manager and
 * historic task manager; the task events themselves are dispatched by the callers (TaskHelper).
 */
public class TaskEntityManagerImpl extends AbstractEntityManager<TaskEntity> implements TaskEntityManager {

    /**
     * Property name used both as a filter on the instance id and as a sort key in findByTaskIds.
     */
    private static final String PROCESSINSTANCEID = "processinstanceid";
    /**
     * Every query that uses these columns must give t_wf_task the alias a. The aliases become the
     * property keys of the returned rows. The trailing space lets "from ..." be appended directly.
     */
    private static final String TASK_COLUMNS = "a.fid id, a.fprocinstid processinstanceid, a.fbusinesskey businesskey, "
            + "a.fentitynumber entitynumber, a.fbillno billno, a.fcategory category, a.fhandlestate handlestate, "
            + "a.fassigneeid assigneeid, a.fcreatedate createdate, a.ftaskdefid taskdefinitionkey ";

    public TaskEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public Class<? extends TaskEntity> getManagedEntityClass() {
        // The implementation class the base manager instantiates for this entity.
        return TaskEntityImpl.class;
    }

    @Override
    public String getEntityName() {
        // Entity name that the ORM finders and findTaskCategorysByTaskIds query.
        return "wf_task";
    }

    /** A new task is active and not suspended, which the handling checks ask for. */
    @Override
    public TaskEntity create() {
        TaskEntity task = super.create();
        task.setSuspensionState(ManagementConstants.ACTIVE.getStateCode());
        task.setActive(true);
        return task;
    }

    @Override
    public String getSelectFields() {
        // Comma-separated with no spaces, because copyShared splits this list on "," and looks up
        // each piece as a property name; a space would stop that field from being copied in
        // recoverTask.
        return "id,processinstanceid,processdefinitionid,executionid,parenttaskid,taskdefinitionkey,name,description,owner,"
                + "assignee,formkey,priority,duedate,claimtime,category,display,starterid,startname,senderid,sendername,"
                + "entityname,subject,assigneeid,ownerid,executiontype,entitynumber,businesskey,yzjgroupid,processingpage,"
                + "processingmobilepage,handlestate,delegationstate,mobileformkey,createdate,modifydate,subactivityname,"
                + "endtype,source,participantname,validateoperation,groupnumber,batchop,billtype,billno,biztraceno,"
                + "orgunitid,orgviewid,sendernameformat,startnameformat,processtype,control,bizformat,suspensionstate,active";
    }

    @Override
    public void insert(TaskEntity task, ExecutionEntity execution) {
        // When an execution is given, the task takes its execution, instance and definition ids
        // before it is written, and joins the execution's in-memory task list.
        if (execution != null) {
            task.setExecutionId(execution.getId());
            task.setProcessInstanceId(execution.getProcessInstanceId());
            task.setProcessDefinitionId(execution.getProcessDefinitionId());
            task.setExecution(execution);
            execution.getTasks().add(task);
        }
        // A create date the caller already set is kept; only a missing one gets the clock's
        // current time.
        if (task.getCreateDate() == null) {
            ((TaskEntityImpl) task).setCreateDate(getClock().getCurrentTime());
        }
        // The row is written first, so the history manager records the creation and then the task
        // id of a task that already exists.
        insert(task, true);
        getHistoryManager().recordTaskCreated(task, execution);
        getHistoryManager().recordTaskId(task);
    }

    @Override
    public void changeTaskAssignee(TaskEntity taskEntity, Long assigeeId, ILocaleString assignee) {
        // Sets the id and the display name together, writes the row, then records the same pair in
        // history. recordAutoDecision relies on this for a skipped member.
        taskEntity.setAssigneeId(assigeeId);
        ((TaskEntityImpl) taskEntity).setAssignee(assignee);
        update(taskEntity, true);
        getHistoryManager().recordTaskAssigneeChange(taskEntity.getId(), assigeeId, assignee);
    }

    @Override
    public void changeTaskOwner(TaskEntity taskEntity, Long owner, String ownerName) {
        // The owner's name arrives as a plain string and is stored on the task as a LocaleString;
        // history gets the raw string.
        taskEntity.setOwnerId(owner);
        ((TaskEntityImpl) taskEntity).setOwner(new LocaleString(ownerName));
        update(taskEntity, true);
        getHistoryManager().recordTaskOwnerChange(taskEntity.getId(), owner, ownerName);
    }

    @Override
    public void changeTaskExecutionType(TaskEntity taskEntity, String executionType) {
        // Writes the row before the history record; recordAutoDecision uses this to mark a task
        // byAuto.
        taskEntity.setExecutionType(executionType);
        update(taskEntity, true);
        getHistoryManager().recordTaskExecutionTypeChange(taskEntity.getId(), executionType);
    }

    @Override
    public List<TaskEntity> findTasksByExecutionId(Long executionId) {
        // Like the other finders here, loads every select field and orders by createdate.
        return findByQueryFilters(new QFilter[] { new QFilter("executionid", "=", executionId) }, getSelectFields(), "createdate");
    }

    @Override
    public List<TaskEntity> findTasksByProcessInstanceId(Long processInstanceId) {
        return findByQueryFilters(new QFilter[] { new QFilter(PROCESSINSTANCEID, "=", processInstanceId) }, getSelectFields(),
                "createdate");
    }

    @Override
    public List<TaskEntity> findTasksByParentTaskId(Long parentTaskId) {
        // deleteTask and keptForTheVote use this to reach the sub-tasks that member tasks hang
        // under.
        return findByQueryFilters(new QFilter[] { new QFilter("parenttaskid", "=", parentTaskId) }, getSelectFields(), "createdate");
    }

    @Override
    public List<TaskEntity> findTasksByBusinessKey(String businessKey) {
        return findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", businessKey) }, getSelectFields(), "createdate");
    }

    @Override
    public void deleteTask(Long taskId, String deleteReason, boolean cascade) {
        // Shorthand that always dispatches the delete.
        deleteTask(taskId, deleteReason, cascade, true);
    }

    @Override
    public void deleteTask(Long taskId, String deleteReason, boolean cascade, boolean dispatch) {
        // When the row is already gone but cascade is asked for, the historic record is still
        // removed, so no orphan history remains.
        TaskEntity task = findById(taskId);
        if (task != null) {
            deleteTask(task, deleteReason, cascade, dispatch);
        } else if (cascade) {
            getHistoricTaskInstanceEntityManager().delete(taskId);
        }
    }

    @Override
    public void deleteTasksByProcessInstanceId(Long processInstanceId, String deleteReason, boolean cascade) {
        // Each task goes through the full delete, so its sub-tasks, participants and history are
        // handled too.
        for (TaskEntity task : findTasksByProcessInstanceId(processInstanceId)) {
            deleteTask(task, deleteReason, cascade, true);
        }
    }

    /**
     * Removes the task's sub-tasks (a joint audit's members' tasks), its participants and the task;
     * its historic record is closed with the reason, or removed with cascade. A node task skipped
     * for one member (TaskHelper.skipTask, which gives that member's task the skip's decision)
     * takes only that member's task, his decision written as his comment (the vote counts the
     * members' comments), recorded as an automatic decision is (recordAutoDecision): the node task
     * and the other members' tasks stay for the vote (which gives its result and its way on).
     */
    @Override
    public void deleteTask(TaskEntity task, String deleteReason, boolean cascade, boolean dispatch) {
        // The deleted flag stops a second pass over the same entity object, for example when
        // recursion reaches it again.
        if (task == null || task.isDeleted()) {
            return;
        }
        Long taskId = task.getId();
        // Sub-tasks are read before the flag is set, so the recursion below sees the current
        // children.
        List<TaskEntity> subTasks = findTasksByParentTaskId(taskId);
        // Only a task that goes gets flagged deleted; a kept task stays undeleted and can still be
        // deleted later by the vote.
        boolean kept = keptForTheVote(task, deleteReason);
        task.setDeleted(!kept);
        for (TaskEntity subTask : subTasks) {
            // Example: a node task with member sub-tasks X, Y and Z, where only Z carries
            // auditNumber. If kept, Z's decision is recorded and Z is deleted while X and Y stay;
            // if not kept, all three are deleted with the same reason, cascade and dispatch.
            if (kept && subTask.hasVariableLocal("auditNumber")) {
                recordAutoDecision(subTask);
            }
            if (!kept || subTask.hasVariableLocal("auditNumber")) {
                deleteTask(subTask, deleteReason, cascade, dispatch);
            }
        }
        // A kept node task leaves its participants, its history and its row untouched.
        if (kept) {
            return;
        }
        // Participants are removed before the history step and the row, so no participant row
        // outlives its task.
        processEngineConfiguration.getIdentityLinkEntityManager().deleteIdentityLinksByTask(task);
        // cascade wipes the historic record; otherwise the record is closed with deleteReason as
        // the end reason.
        if (cascade) {
            getHistoricTaskInstanceEntityManager().delete(taskId);
        } else {
            getHistoryManager().recordTaskEnd(taskId, deleteReason);
        }
        // The row goes last, and dispatch is passed through to the base delete.
        delete(task, dispatch);
    }

    /**
     * The skipped member's decision is recorded as a repeat approver's automatic decision (TaskHelper.autoAudit, as
     * autoTransferRepeaterApproval's "auto" mode gives it): his task typed byAuto and handled by him (its activity
     * record too), his comment the decision, its name marked automatic, its message his opinion at the decision he
     * repeats (with none, the name); his task, as one completed by hand, keeps the decision's type (the vote reads it).
     */
    private void recordAutoDecision(TaskEntity member) {
        // The member is the user on the task's first identity link, so the task must have at least
        // one; an empty list makes get(0) throw.
        Long userId = member.getIdentityLinks().get(0).getUserId();
        // Works on a new map, so the additions below reach the comment and do not go into the
        // task's local variables; only auditType is written back, at the end.
        Map<String, Object> variables = new HashMap<>(member.getVariablesLocal());
        String number = (String) variables.get("auditNumber");
        // Takes the node's decision option whose number matches auditNumber, ignoring case, and
        // localizes its name by node key and option id. The result is null when no option matches.
        ILocaleString decisionName = ProcessDefinitionUtil.getFlowElement(member.getProcessDefinitionId(), member.getProcessInstanceId(),
                member.getTaskDefinitionKey()).getDecisionOptions().stream()
                .filter(option -> option.getNumber().equalsIgnoreCase(number))
                .map(option -> BpmnModelUtil.getMultiLangFieldValue(member.getProcessInstanceId(),
                        BpmnModelUtil.getDecisionNameMultiKey(member.getTaskDefinitionKey(), option.getId()), option.getName()))
                .findFirst().orElse(null);
        // The decision name is joined with the localized prompt word AuditTaskActivityBehavior_1
        // from bos-wf-engine, with an empty separator.
        ILocaleString auditName = WfMultiLangUtils.jointILocaleString(decisionName,
                WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1", "bos-wf-engine"), "");
        variables.put("autoAudit", Boolean.TRUE);
        variables.put("auditName", auditName);
        // Among this user's repeat-approval results in the instance, takes the first whose
        // resultNumber equals auditNumber and loads that result's comment message as the opinion.
        ILocaleString opinion = TaskUtils.getRepeaterApprovalAllNumber(Collections.singletonList(userId), member.getProcessInstanceId(),
                member.getProcessDefinitionId(), member.getExecution(), null).stream().filter(info -> number.equals(info.get("resultNumber")))
                .map(info -> Context.getCommandContext().getCommentEntityManager().findById(Long.valueOf(info.get("commentId")))
                        .getCommentMessage()).findFirst().orElse(null);
        // With no opinion found, the message falls back to the marked decision name.
        variables.put("auditMessage", WfUtils.isNotEmpty(opinion) ? opinion : auditName);
        // The execution type and then the assignee are changed, each writing the row and history,
        // before the comment is added under the member's id.
        changeTaskExecutionType(member, "byAuto");
        changeTaskAssignee(member, userId, WfUtils.findUserName(userId));
        Context.getCommandContext().getTaskHelper().addComment(member.getId(), member.getProcessInstanceId(), userId, null, variables);
        // Writes the auditType from the variables map, read after addComment has received that
        // map, back onto the task as a local variable.
        member.setVariableLocal("auditType", variables.get("auditType"));
    }

    /**
     * Whether a node task deleted with the reason is skipped for one member of its running joint audit (see
     * deleteTask), and so stays for the vote; a node task skipped whole, or in a move, an add sign or a jump, which
     * carries its dynType, goes as before. TaskHelper.executeSkipTask runs its complete listeners only when it goes.
     */
    public static boolean keptForTheVote(TaskEntity task, String deleteReason) {
        // All three must hold before the execution is consulted: the reason is exactly "task
        // skip", the task has no local dynType, and at least one sub-task carries auditNumber. The
        // lookup goes through the command context, so a command must be running.
        ExecutionEntity root = "task skip".equals(deleteReason) && !task.hasVariableLocal("dynType")
                && Context.getCommandContext().getTaskEntityManager().findTasksByParentTaskId(task.getId()).stream()
                .anyMatch(subTask -> subTask.hasVariableLocal("auditNumber")) ? task.getExecution() : null;
        // A null execution, or one that is not the multi-instance root, means the task is not
        // kept.
        return root != null && root.isMultiInstanceRoot();
    }

    /**
     * The running task gets the historic record's id and every value the two entities share, and
     * its participants back from their historic records; its node is the instance's current node
     * again (the execution's node name and the instance row).
     */
    @Override
    public TaskEntity recoverTask(HistoricTaskInstanceEntity historicTaskInstanceEntity) {
        // create() starts the task active and not suspended; copyShared then overwrites any of
        // these fields the historic record also has.
        TaskEntity task = create();
        copyShared(historicTaskInstanceEntity.getDynamicObject(), task.getDynamicObject(), getSelectFields());
        // The id is set after the copy, so the new row reuses the historic id that the participant
        // history lookup below searches by.
        task.setId(historicTaskInstanceEntity.getId());
        // Writes the row through the two-argument insert, not insert(task, execution) above.
        insert(task, true);
        String linkFields = processEngineConfiguration.getIdentityLinkEntityManager().getSelectFields();
        for (HistoricIdentityLinkEntity historic : getHistoricIdentityLinkEntityManager()
                .findHistoricIdentityLinksByTaskId(task.getId())) {
            // Only participant-type links are rebuilt; other historic link types are skipped.
            if (TaskEntityImpl.PARTICIPANT.equals(historic.getType())) {
                IdentityLinkEntity identityLink = processEngineConfiguration.getIdentityLinkEntityManager().create();
                // Fields come through the link manager's own select list. The link is tied to the
                // new task before it is inserted and added to the task's in-memory list.
                copyShared(historic.getDynamicObject(), identityLink.getDynamicObject(), linkFields);
                identityLink.setTask(task);
                processEngineConfiguration.getIdentityLinkEntityManager().insert(identityLink);
                task.getIdentityLinks().add(identityLink);
            }
        }
        // the node the task is back at is the instance's current node again, with its name, and its present
        // handlers those of the task given back
        ExecutionEntity execution = task.getExecution();
        // A task whose execution cannot be resolved gets back its row and participants only.
        if (execution != null) {
            execution.setActivityName(task.getName());
            ContinueProcessOperation.recordInstanceActivities(Context.getCommandContext(), execution);
            BPMNUtil.updateHitaskInstPresentAssignee(execution, Collections.singletonMap("iswithdraw", true));
        }
        return task;
    }

    private static void copyShared(DynamicObject source, DynamicObject target, String properties) {
        // A property missing on either side is skipped, so fields only one entity has keep their
        // defaults on the target.
        for (String property : properties.split(",")) {
            if (source.containsProperty(property) && target.containsProperty(property)) {
                target.set(property, source.get(property));
            }
        }
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantIdForMC(String participantId, String type, String entityId,
            int startIndex, int pageSize, String sortProperty, String sortType, List<Object> otherCondition, String providerId) {
        // The MC variant runs exactly the same query as the method below.
        return getToHandleTasksByParticipantId(participantId, type, entityId, startIndex, pageSize, sortProperty, sortType,
                otherCondition, providerId);
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByParticipantId(String participantId, String type, String entityId,
            int startIndex, int pageSize, String sortProperty, String sortType, List<Object> otherCondition, String providerId) {
        // participantWhere fills params in the same order as its placeholders, and queryPage binds
        // them in that order.
        List<Object> params = new ArrayList<Object>();
        String where = participantWhere(participantId, type, entityId, otherCondition, params);
        // Non-word characters are removed from sortProperty and "a.f" is put in front:
        // "createdate" gives a.fcreatedate, and "name desc" gives a.fnamedesc. An empty property
        // sorts by create date.
        String orderBy = WfUtils.isNotEmpty(sortProperty) ? "a.f" + sortProperty.replaceAll("\\W", "") : "a.fcreatedate";
        return queryPage("select " + TASK_COLUMNS + "from t_wf_participant p inner join t_wf_task a on p.ftaskid = a.fid "
                + where, params, orderBy, sortType, startIndex, pageSize);
    }

    @Override
    public long getToHandleTasksCountByParticipantId(String participantId, String type, String entityId, String providerId,
            List<Object> createdTimeTypes) {
        List<Object> params = new ArrayList<Object>();
        // Built by the same where-builder as the list above, with the created-time bounds in the
        // fourth argument.
        String where = participantWhere(participantId, type, entityId, createdTimeTypes, params);
        return count("select count(1) from t_wf_participant p inner join t_wf_task a on p.ftaskid = a.fid " + where, params);
    }

    @Override
    public DynamicObjectCollection getToHandleTasks(int startIndex, int pageSize, String sortType, List<Object> createdTimeTypes,
            String providerId, boolean needAppId) {
        List<Object> params = new ArrayList<Object>();
        // "where 1 = 1" gives createdTimeWhere's "and ..." fragments something to attach to.
        String where = "where 1 = 1 " + createdTimeWhere(createdTimeTypes, params);
        return queryPage("select " + TASK_COLUMNS + "from t_wf_task a " + where, params, "a.fcreatedate", sortType, startIndex,
                pageSize);
    }

    @Override
    public long getToHandleTasksCount(String providerId, List<Object> createdTimeTypes, boolean needAppId) {
        List<Object> params = new ArrayList<Object>();
        // The count over all running tasks, with the same create-date bounds as getToHandleTasks.
        return count("select count(1) from t_wf_task a where 1 = 1 " + createdTimeWhere(createdTimeTypes, params), params);
    }

    @Override
    public DynamicObjectCollection getToHandleTaskByFolderId(long folderId, int startIndex, int pageSize, String sortType,
            List<Object> createdTimeTypes, String providerId) {
        List<Object> params = new ArrayList<Object>();
        // The folder id is added first because its placeholder comes before the created-time ones.
        params.add(folderId);
        String where = "where c.fruleid = ? " + createdTimeWhere(createdTimeTypes, params);
        return queryPage("select " + TASK_COLUMNS + "from t_wf_rtrelation c inner join t_wf_task a on c.ftaskid = a.fid "
                + where, params, "a.fcreatedate", sortType, startIndex, pageSize);
    }

    @Override
    public long getToHandleTaskCountByFolderId(long folderId, String providerId, List<Object> createdTimeTypes) {
        List<Object> params = new ArrayList<Object>();
        params.add(folderId);
        // Same join and bounds as getToHandleTaskByFolderId, so the count matches its pages.
        return count("select count(1) from t_wf_rtrelation c inner join t_wf_task a on c.ftaskid = a.fid where c.fruleid = ? "
                + createdTimeWhere(createdTimeTypes, params), params);
    }

    @Override
    public DynamicObjectCollection getTransferToHandleTask(String userId, int startIndex, int pageSize, String sortType,
            List<Object> createdTimeTypes, String providerId) {
        // Transfer tasks are participant rows of type "transfer", with no entity filter and the
        // default create-date sort.
        return getToHandleTasksByParticipantId(userId, "transfer", null, startIndex, pageSize, null, sortType, createdTimeTypes,
                providerId);
    }

    @Override
    public int getTransferToHandleTaskCount(String userId, String providerId, List<Object> createdTimeTypes) {
        // The long count is narrowed to int.
        return (int) getToHandleTasksCountByParticipantId(userId, "transfer", null, providerId, createdTimeTypes);
    }

    @Override
    public DynamicObjectCollection getDelegateToHandleTask(String userId, int startIndex, int pageSize, String sortType,
            List<Object> createdTimeTypes, String providerId) {
        List<Object> params = new ArrayList<Object>();
        // userId must be numeric; Long.valueOf throws NumberFormatException otherwise.
        params.add(Long.valueOf(userId));
        String where = "where p.fdelegateid = ? " + createdTimeWhere(createdTimeTypes, params);
        return queryPage("select " + TASK_COLUMNS + "from t_wf_participant p inner join t_wf_task a on p.ftaskid = a.fid "
                + where, params, "a.fcreatedate", sortType, startIndex, pageSize);
    }

    @Override
    public int getDelegateToHandleTaskCount(String userId, String providerId, List<Object> createdTimeTypes) {
        List<Object> params = new ArrayList<Object>();
        params.add(Long.valueOf(userId));
        // Same delegate filter and bounds as the list above, narrowed to int.
        return (int) count("select count(1) from t_wf_participant p inner join t_wf_task a on p.ftaskid = a.fid "
                + "where p.fdelegateid = ? " + createdTimeWhere(createdTimeTypes, params), params);
    }

    @Override
    public DynamicObjectCollection getTaskInTransitsListData(int startIndex, int pageSize, String sortType,
            List<Object> createdTimeTypes, String providerId) {
        // Tasks in transit are simply every running task, within the same create-date bounds.
        return getToHandleTasks(startIndex, pageSize, sortType, createdTimeTypes, providerId, false);
    }

    @Override
    public Integer getTaskInTransitsListDataCount(String providerId, List<Object> createdTimeTypes) {
        return (int) getToHandleTasksCount(providerId, createdTimeTypes, false);
    }

    @Override
    public Long findTaskIdByBusinessKeyAndUserId(String businsessKey, Long userId) {
        // Newest first, and only the first row is read, so this gives the user's latest task for
        // the key, or null when there is none.
        return DB.query(WfUtils.WFS, "select a.fid from t_wf_task a inner join t_wf_participant p on p.ftaskid = a.fid "
                + "where a.fbusinesskey = ? and p.fuserid = ? order by a.fcreatedate desc",
                new Object[] { businsessKey, userId }, new ResultSetHandler<Long>() {
                    @Override
                    public Long handle(ResultSet rs) throws Exception {
                        // A null result means the user has no running task for this business key.
                        return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
                    }
                });
    }

    /**
     * Status 0 lists the user's running tasks, any other status the tasks the user has handled.
     */
    @Override
    public DynamicObjectCollection getTasksForMsgByUid(Long uid, Integer status) {
        List<Object> params = new ArrayList<Object>();
        params.add(uid);
        // A null status counts as 0. Both branches return every row, from start 0 with size
        // Integer.MAX_VALUE.
        if (status == null || status.intValue() == 0) {
            return queryPage("select " + TASK_COLUMNS + "from t_wf_participant p inner join t_wf_task a on p.ftaskid = a.fid "
                    + "where p.fuserid = ? ", params, "a.fcreatedate", "desc", 0, Integer.MAX_VALUE);
        }
        // Handled tasks come from the historic table: ended records assigned to the user, newest
        // end first. They carry endtime but no category, handle state, assignee or node columns.
        return queryPage("select a.fid id, a.fprocinstid processinstanceid, a.fbusinesskey businesskey, "
                + "a.fentitynumber entitynumber, a.fbillno billno, a.fcreatedate createdate, a.fendtime endtime "
                + "from t_wf_hitaskinst a where a.fassigneeid = ? and a.fendtime is not null ", params, "a.fendtime", "desc", 0,
                Integer.MAX_VALUE);
    }

    @Override
    public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds) {
        // Returns only id and category for the given task ids.
        return QueryServiceHelper.query(getEntityName(), "id,category", new QFilter[] { new QFilter("id", "in", taskIds) });
    }

    /**
     * The user's tasks in the process instance, by task id, each as its column values.
     */
    @Override
    public Map<String, Map<String, Object>> findTasksByProInstIdAndUserId(final Long processInstanceId, final String userId) {
        return DB.query(WfUtils.WFS, "select " + TASK_COLUMNS + "from t_wf_task a inner join t_wf_participant p on p.ftaskid = a.fid "
                + "where a.fprocinstid = ? and p.fuserid = ?", new Object[] { processInstanceId, Long.valueOf(userId) },
                new ResultSetHandler<Map<String, Map<String, Object>>>() {
                    @Override
                    public Map<String, Map<String, Object>> handle(ResultSet rs) throws Exception {
                        // Keeps the rows in query order. The key is the task id as a string, so
                        // several participant rows of the same user for one task end up as one
                        // entry.
                        Map<String, Map<String, Object>> tasks = new LinkedHashMap<String, Map<String, Object>>();
                        int columns = rs.getMetaData().getColumnCount();
                        while (rs.next()) {
                            Map<String, Object> row = new HashMap<String, Object>();
                            for (int i = 1; i <= columns; i++) {
                                // Labels are lowercased, so the keys match the aliases, such as
                                // processinstanceid, whatever case the driver reports.
                                row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                            }
                            tasks.put(String.valueOf(rs.getLong("id")), row);
                        }
                        return tasks;
                    }
                });
    }

    /**
     * After a transfer the parent task's team member variables name the new handler (oid) where
     * they named the old one (name).
     */
    @Override
    public void updateYzjTaskMemberInfoVariables(final CommandContext commandContext, final TaskEntity taskEntity,
            final Object name, final Object oid) {
        // Nothing happens for a task without a parent, or when either user id is missing.
        if (taskEntity == null || WfUtils.isEmpty(taskEntity.getParentTaskId()) || name == null || oid == null) {
            return;
        }
        TaskEntity parentTask = taskEntity.getParentTaskInstance();
        if (parentTask == null) {
            return;
        }
        // Ids are compared as strings against the comma-separated list.
        String oldId = String.valueOf(name);
        String newId = String.valueOf(oid);
        String memberIds = (String) parentTask.getVariableLocal("teamMembers");
        if (WfUtils.isNotEmpty(memberIds)) {
            // Example: "101,102,103" with old 102 and new 205 becomes "101,205,103"; every
            // occurrence is replaced.
            List<String> ids = new ArrayList<String>(Arrays.asList(memberIds.split(",")));
            Collections.replaceAll(ids, oldId, newId);
            parentTask.setVariableLocal("teamMembers", String.join(",", ids));
        }
        String memberNames = (String) parentTask.getVariableLocal("teamMemberNames");
        if (WfUtils.isNotEmpty(memberNames)) {
            // The names are stored as LocaleString JSON. In each language the old user's name is
            // replaced as a substring by the new one, so "Ann,Bob" with Bob to Carl gives
            // "Ann,Carl".
            ILocaleString names = (ILocaleString) SerializationUtils.fromJsonString(memberNames, LocaleString.class);
            ILocaleString oldName = WfUtils.findUserName(Long.valueOf(oldId));
            ILocaleString newName = WfUtils.findUserName(Long.valueOf(newId));
            // If either user's name cannot be found, the stored names stay as they were.
            if (oldName != null && newName != null) {
                for (Map.Entry<String, String> entry : names.entrySet()) {
                    String lang = entry.getKey();
                    if (entry.getValue() != null && oldName.get(lang) != null && newName.get(lang) != null) {
                        names.put(lang, entry.getValue().replace(oldName.get(lang), newName.get(lang)));
                    }
                }
                parentTask.setVariableLocal("teamMemberNames", SerializationUtils.toJsonString(names));
            }
        }
    }

    /**
     * The business entities the user has running tasks for, with the number of tasks each.
     */
    @Override
    public List<Map<String, Object>> getEntityByUser(Long userId) {
        // One entry per entity number, with the number of participant rows the user has on running
        // tasks of that entity.
        return DB.query(WfUtils.WFS, "select a.fentitynumber entitynumber, count(1) count from t_wf_task a "
                + "inner join t_wf_participant p on p.ftaskid = a.fid where p.fuserid = ? group by a.fentitynumber",
                new Object[] { userId }, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> entity = new HashMap<String, Object>();
                            entity.put("entitynumber", rs.getString("entitynumber"));
                            entity.put("count", rs.getLong("count"));
                            entities.add(entity);
                        }
                        return entities;
                    }
                });
    }

    /**
     * The participant row of the task for participantId now names the new assignee, and the task
     * carries the names of its participants then.
     */
    @Override
    public void updateTaskParticipantName(Long taskId, Long participantId, Long assignee) {
        // The name is looked up before the update; an unknown user stores a null name.
        ILocaleString assigneeName = WfUtils.findUserName(assignee);
        // Only the row where the old participant is the user is changed, so other participants of
        // the task stay as they are.
        DB.execute(WfUtils.WFS, "update t_wf_participant set fuserid = ?, fassignee = ? where ftaskid = ? and fuserid = ?",
                new Object[] { assignee, assigneeName == null ? null : assigneeName.toString(), taskId, participantId });
        TaskEntity task = findById(taskId);
        if (task != null) {
            // The participant name is rebuilt from the task's participant ids after the update, so
            // it already includes the new user.
            task.setParticipantName(Context.getCommandContext().getTaskHelper()
                    .getParticipantName(TaskUtils.getParticipantIdsByTaskIdWithoutYzj(taskId)));
            update(task, false);
        }
    }

    @Override
    public List<TaskEntity> findByTaskIds(Long[] taskIds, boolean sortByProcInstId) {
        // Sorted by instance id when asked, otherwise no order is given.
        return findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) }, getSelectFields(),
                sortByProcInstId ? PROCESSINSTANCEID : null);
    }

    @Override
    public List<TaskEntity> findByTaskIds(List<Long> taskIds) {
        // Uses the base finder's default fields and order.
        return findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) });
    }

    /**
     * The tasks composed into the source task's composite task that belong to either user.
     */
    @Override
    public List<TaskEntity> findCompositeTasksByTaskId(Long sourceTaskId, Long assignee, Long currentAssignee) {
        // Finds distinct task ids from participant rows that point at the composite task and
        // belong to either user.
        List<Long> taskIds = DB.query(WfUtils.WFS, "select distinct ftaskid from t_wf_participant "
                + "where fcompositetaskid = ? and fuserid in (?, ?)", new Object[] { sourceTaskId, assignee, currentAssignee },
                new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> ids = new ArrayList<Long>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    }
                });
        // Returns early on an empty result, so no "in" filter is built from an empty list.
        if (taskIds.isEmpty()) {
            return new ArrayList<TaskEntity>();
        }
        List<TaskEntity> tasks = findByTaskIds(taskIds);
        // Ordered ascending by id so callers get a stable order.
        tasks.sort(Comparator.comparing(TaskEntity::getId));
        return tasks;
    }

    @Override
    public List<Long> findComposedTaskIdsByCompositeTaskIdAndUserId(Long compositeTaskId, Long userId) {
        // Unlike findCompositeTasksByTaskId, this has no distinct and only one user.
        return DB.query(WfUtils.WFS, "select ftaskid from t_wf_participant where fcompositetaskid = ? and fuserid = ?",
                new Object[] { compositeTaskId, userId }, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> ids = new ArrayList<Long>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    }
                });
    }

    @Override
    public List<TaskEntity> findTaskIdByBusinessKeyAndNodeId(String businessKey, String nodeId) {
        // Returns every task that matches both the business key and the node key.
        return findByQueryFilters(new QFilter[] { new QFilter("businesskey", "=", businessKey),
                new QFilter("taskdefinitionkey", "=", nodeId) });
    }

    private String participantWhere(String participantId, String type, String entityId, List<Object> createdTimeTypes,
            List<Object> params) {
        // Placeholders come in a fixed order: user, then type, then entity, then created times.
        // Example: type "transfer", no entity, two dates gives "where p.fuserid = ? and p.ftype =
        // ? and a.fcreatedate >= ? and a.fcreatedate <= ? " with params [uid, "transfer", d1, d2].
        StringBuilder where = new StringBuilder("where p.fuserid = ? ");
        params.add(Long.valueOf(participantId));
        if (WfUtils.isNotEmpty(type)) {
            where.append("and p.ftype = ? ");
            params.add(type);
        }
        if (WfUtils.isNotEmpty(entityId)) {
            where.append("and a.fentitynumber = ? ");
            params.add(entityId);
        }
        where.append(createdTimeWhere(createdTimeTypes, params));
        return where.toString();
    }

    /**
     * The created-time values bound the task's create date: the first from below, the second from
     * above.
     */
    private String createdTimeWhere(List<Object> createdTimeTypes, List<Object> params) {
        StringBuilder where = new StringBuilder();
        // The first element must be a Date, or no bound is added, even when the second one is a
        // Date. An upper bound comes only together with a lower one.
        if (createdTimeTypes != null && !createdTimeTypes.isEmpty() && createdTimeTypes.get(0) instanceof Date) {
            where.append("and a.fcreatedate >= ? ");
            params.add(createdTimeTypes.get(0));
            if (createdTimeTypes.size() > 1 && createdTimeTypes.get(1) instanceof Date) {
                where.append("and a.fcreatedate <= ? ");
                params.add(createdTimeTypes.get(1));
            }
        }
        return where.toString();
    }

    private DynamicObjectCollection queryPage(String sql, List<Object> params, String orderBy, String sortType, int startIndex,
            int pageSize) {
        // Anything other than "asc", including null, sorts descending.
        String direction = "asc".equalsIgnoreCase(sortType) ? "asc" : "desc";
        // The SQL must end with a space so "order by" can be appended. The DataSet is closed by
        // try-with-resources.
        try (DataSet ds = DB.queryDataSet("TaskEntityManager.queryPage", WfUtils.WFS,
                sql + "order by " + orderBy + " " + direction, params.toArray())) {
            // startIndex and pageSize are passed on to cut the page out of the ordered rows.
            return ORM.create().toPlainDynamicObjectCollection(ds, startIndex, pageSize);
        }
    }

    private long count(String sql, List<Object> params) {
        Long count = DB.query(WfUtils.WFS, sql, params.toArray(), new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // Reads the first column of the first row; with no row the count is 0.
                return rs.next() ? rs.getLong(1) : 0L;
            }
        });
        // A null handler result also counts as 0.
        return count == null ? 0L : count;
    }
}
