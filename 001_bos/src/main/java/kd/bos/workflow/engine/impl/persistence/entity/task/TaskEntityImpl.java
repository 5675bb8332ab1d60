/*
 * Represents a running workflow task whose persistent fields all live in the wrapped row, while
 * related objects, listener context and a forced-update flag sit in fields beside it. Setting an
 * execution or parent task by id drops a cached object whose id no longer matches. Setting one by
 * object writes its ids into the row, so the row and the caches stay in step. Identity links are
 * loaded once and then extended in place by addUserIdentityLink, which also stores each new link.
 * Variables are stored per task and stamped with the ids the task holds when each variable is
 * created.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;

/**
 * A running task kept in its row (wf_task). Its execution, process instance, parent task and
 * identity links are read through their managers on first use; its variables are its own, and
 * the execution's are seen through it. As a business model it names its bill (business key and
 * entity), which conditions on the bill's fields load.
 */
public class TaskEntityImpl extends VariableScopeImpl implements TaskEntity, IBusinessModel {
    private static final long serialVersionUID = 1L;

    /** Identity link type of a task's participants. */
    public static final String PARTICIPANT = "participant";

    /**
     * This and the next two fields are caches. They are transient, so a serialized copy arrives
     * with them null and the lazy getters load them again from the ids in the row.
     */
    protected transient ExecutionEntity execution;
    protected transient TaskEntity parentTaskInstance;
    protected transient List<IdentityLinkEntity> identityLinks;
    /**
     * This and the next two fields are set only through their setters and have no loader. Being
     * transient, they read null on a deserialized copy.
     */
    protected transient String eventName;
    protected transient ActivitiListener currentActivitiListener;
    protected transient Map<String, Object> currentWFPluginParams;
    /**
     * Not transient, so a forced update survives serialization; nothing in this class clears it.
     */
    protected boolean forcedUpdate;

    public TaskEntityImpl() {
    }

    public TaskEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // Names the row layout that every stored getter below reads. Executions, parent tasks and
        // identity links are reached through the configuration's managers instead.
        return EntityNumberConstant.TASK;
    }

    @Override
    public void setExecutionId(Long executionId) {
        // The id is written first. The cached execution is kept only while its id still equals the
        // new one: setExecutionId(7) over a cached execution 5 clears it, and the next
        // getExecution loads execution 7. Passing null also clears it.
        dynamicObject.set("executionid", executionId);
        if (execution != null && !Objects.equals(execution.getId(), executionId)) {
            execution = null;
        }
    }

    @Override
    public ExecutionEntity getExecution() {
        // Loads on first use only when there is an id and a configuration. A lookup that returns
        // null is not remembered, so the next call tries again. Without a configuration, whatever
        // is cached is returned.
        if (execution == null && getExecutionId() != null && getConfiguration() != null) {
            execution = getConfiguration().getExecutionEntityManager().findById(getExecutionId());
        }
        return execution;
    }

    /**
     * Also takes the execution's id and process instance.
     */
    @Override
    public void setExecution(ExecutionEntity execution) {
        // Caches the object itself, so a following getExecution needs no lookup.
        this.execution = execution;
        if (execution != null) {
            dynamicObject.set("executionid", execution.getId());
            dynamicObject.set("processinstanceid", execution.getProcessInstanceId());
        } else {
            // Clearing the execution leaves processinstanceid unchanged.
            dynamicObject.set("executionid", null);
        }
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        // Without an id or a configuration there is nothing to look up, so the result is null.
        if (getProcessInstanceId() == null || getConfiguration() == null) {
            return null;
        }
        ExecutionEntity taskExecution = getExecution();
        // When the task's own execution is the process instance, meaning its id equals
        // processinstanceid, that object is reused. Otherwise the instance is looked up on every
        // call and not cached, so a changed processinstanceid takes effect on the next call.
        if (taskExecution != null && getProcessInstanceId().equals(taskExecution.getId())) {
            return taskExecution;
        }
        return getConfiguration().getExecutionEntityManager().findById(getProcessInstanceId());
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        // Only the id changes and the cached execution is kept. getProcessInstance compares
        // against the new id on its next call.
        dynamicObject.set("processinstanceid", processInstanceId);
    }

    public void setParentTaskId(Long parentTaskId) {
        // Same rule as setExecutionId: a cached parent task with another id is dropped, and so is
        // any cached parent when the new id is null.
        dynamicObject.set("parenttaskid", parentTaskId);
        if (parentTaskInstance != null && !Objects.equals(parentTaskInstance.getId(), parentTaskId)) {
            parentTaskInstance = null;
        }
    }

    @Override
    public TaskEntity getParentTaskInstance() {
        // Loaded through the task manager on first use, under the same conditions and with the
        // same retry on null as getExecution.
        if (parentTaskInstance == null && getParentTaskId() != null && getConfiguration() != null) {
            parentTaskInstance = getConfiguration().getTaskEntityManager().findById(getParentTaskId());
        }
        return parentTaskInstance;
    }

    @Override
    public void setParentTaskInstance(TaskEntity parentTaskInstance) {
        this.parentTaskInstance = parentTaskInstance;
        // A null parent clears the parent task id as well.
        dynamicObject.set("parenttaskid", parentTaskInstance == null ? null : parentTaskInstance.getId());
    }

    @Override
    public List<IdentityLinkEntity> getIdentityLinks() {
        if (identityLinks == null) {
            // Loaded once and kept, even when empty. A task with no id or no configuration gets an
            // empty list that stays cached, so links stored later are not seen through this
            // object. The loaded links are copied into a new list, so appends here leave the
            // manager's result untouched.
            identityLinks = getId() == null || getConfiguration() == null ? new ArrayList<IdentityLinkEntity>()
                    : new ArrayList<IdentityLinkEntity>(getConfiguration().getIdentityLinkEntityManager().findIdentityLinksByTaskId(getId()));
        }
        return identityLinks;
    }

    /**
     * The users linked to the task as participants; a joint audit's node task, which has none of its
     * own, has those of its members' open tasks (the links made under it).
     */
    @Override
    public Set<Long> getParticipants() {
        Set<Long> participants = getParticipants(getIdentityLinks());
        // The fallback query finds links whose parenttaskid is this task, that is, links made
        // under it. It runs on every call that finds no participants of the task's own, and its
        // result is not cached. For example, a node task with no participant links, whose two
        // member tasks link users 1 and 2, reports {1, 2}.
        if (participants.isEmpty() && getId() != null && getConfiguration() != null) {
            participants = getParticipants(getConfiguration().getIdentityLinkEntityManager()
                    .findByQueryFilters(new QFilter[] {new QFilter("parenttaskid", "=", getId())}));
        }
        // A new set on each call, so changing it does not change any link.
        return participants;
    }

    private static Set<Long> getParticipants(List<IdentityLinkEntity> identityLinks) {
        // Insertion order is kept and duplicates drop out. Participant links for users 1, 2 and 1,
        // plus a link of another type for user 3, give {1, 2}. Links without a user id are
        // skipped.
        Set<Long> participants = new LinkedHashSet<Long>();
        for (IdentityLinkEntity identityLink : identityLinks) {
            if (PARTICIPANT.equals(identityLink.getType()) && identityLink.getUserId() != null) {
                participants.add(identityLink.getUserId());
            }
        }
        return participants;
    }

    /**
     * Links the user to the task under the user's name and display name (the link manager stamps its
     * creation time and writes the history copy under the same id).
     */
    @Override
    public IdentityLinkEntity addUserIdentityLink(Long userId, String identityLinkType) {
        ProcessEngineConfigurationImpl configuration = getConfiguration();
        // the links stored so far, read before the new one is stored so that it is listed once
        List<IdentityLinkEntity> identityLinks = getIdentityLinks();
        // The link copies the task's id, parent task id, process instance id and definition id as
        // they are now, so a task without an id yet gives a link with no task id. Every link made
        // here has compositetaskid 0 and display true.
        IdentityLinkEntity identityLink = configuration.getIdentityLinkEntityManager().create();
        identityLink.setUserId(userId);
        // The name and the display text are looked up on every call for the given user id.
        identityLink.setUserName(WfUtils.findUserName(userId));
        identityLink.setUserNameFormatter(ParticipantHelper.getParticipantDisplayInfo(this, userId));
        identityLink.setType(identityLinkType);
        identityLink.setTask(this);
        identityLink.setTaskId(getId());
        identityLink.setParenttaskid(getParentTaskId());
        identityLink.setProcessInstanceId(getProcessInstanceId());
        identityLink.setProcessDefId(getProcessDefinitionId());
        identityLink.setCompositeTaskId(0L);
        identityLink.setDisplay(Boolean.TRUE);
        // The link is stored first and only then appended, so the cached list gains it only after
        // insert returns. If insert throws, the cache is unchanged.
        configuration.getIdentityLinkEntityManager().insert(identityLink);
        identityLinks.add(identityLink);
        return identityLink;
    }

    /**
     * The assignee's name; the task's owner when nobody is assigned yet.
     */
    @Override
    public ILocaleString getTaskAssignee() {
        ILocaleString assignee = getAssignee();
        // When both are empty the result is null.
        return assignee != null ? assignee : getOwner();
    }

    @Override
    public void setExecutionVariables(Map<String, Object> variables) {
        // Variables go to the execution; with no execution the call does nothing and the values
        // are dropped.
        ExecutionEntity taskExecution = getExecution();
        if (taskExecution != null) {
            taskExecution.setVariables(variables);
        }
    }

    /**
     * This setter and the two pairs below only hold what callers put in, and nothing else in this
     * class reads them.
     */
    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
        this.currentActivitiListener = currentActivitiListener;
    }

    public ActivitiListener getCurrentActivitiListener() {
        return currentActivitiListener;
    }

    @Override
    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    @Override
    public void forceUpdate() {
        // Marks the task so that the next persistence check sees a change even when no field was
        // set.
        forcedUpdate = true;
    }

    /**
     * A forced task reports a state that equals no earlier one.
     */
    @Override
    public Object getPersistentState() {
        // Object.equals compares identity, so a fresh Object never equals a state captured
        // earlier, and every call returns a different one.
        return forcedUpdate ? new Object() : super.getPersistentState();
    }

    @Override
    public boolean isSuspended() {
        // Compared with equals on the state code, so a null suspensionstate, or any other code,
        // counts as not suspended.
        return ManagementConstants.SUSPENDED.getStateCode().equals(getSuspensionState());
    }

    @Override
    public boolean isFromHistory() {
        // Always false for this running-task class.
        return false;
    }

    // variables

    @Override
    protected List<VariableInstanceEntity> loadVariableInstances() {
        // Only variables stored under this task id; the execution's variables are reached through
        // getParentVariableScope.
        return getVariableInstanceEntityManager().findVariableInstancesByTaskId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        ExecutionEntity taskExecution = getExecution();
        // An execution that is not a VariableScopeImpl, or no execution at all, ends the lookup
        // chain at the task.
        return taskExecution instanceof VariableScopeImpl ? (VariableScopeImpl) taskExecution : null;
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // Each new variable takes the ids the task holds at that moment. Ids set later are not
        // carried over to variables already made.
        variableInstance.setTaskId(getId());
        variableInstance.setExecutionId(getExecutionId());
        variableInstance.setProcessInstanceId(getProcessInstanceId());
    }

    private ProcessEngineConfigurationImpl getConfiguration() {
        // The lazy getters above check it for null before any lookup.
        return getProcessEngineConfiguration();
    }

    // stored fields

    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    /**
     * Stored only. getProcessDefinitionId is copied into the identity links this task creates.
     */
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @SimplePropertyAttribute(name = "executionid")
    public Long getExecutionId() {
        // Read by getExecution and by initializeVariableInstanceBackPointer.
        return normalizeId(dynamicObject.getLong("executionid"));
    }

    @SimplePropertyAttribute(name = "parenttaskid")
    public Long getParentTaskId() {
        // Used by getParentTaskInstance and copied into each new identity link.
        return normalizeId(dynamicObject.getLong("parenttaskid"));
    }

    @SimplePropertyAttribute(name = "taskdefinitionkey")
    public String getTaskDefinitionKey() {
        return dynamicObject.getString("taskdefinitionkey");
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        dynamicObject.set("taskdefinitionkey", taskDefinitionKey);
    }

    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @SimplePropertyAttribute(name = "description")
    public String getDescription() {
        return dynamicObject.getString("description");
    }

    public void setDescription(String description) {
        dynamicObject.set("description", description);
    }

    @SimplePropertyAttribute(name = "owner")
    public ILocaleString getOwner() {
        // owner and assignee are name fields kept apart from ownerid and assigneeid; setting one
        // leaves the other as it was.
        return dynamicObject.getLocaleString("owner");
    }

    public void setOwner(ILocaleString owner) {
        dynamicObject.set("owner", owner);
    }

    @SimplePropertyAttribute(name = "assignee")
    public ILocaleString getAssignee() {
        return dynamicObject.getLocaleString("assignee");
    }

    public void setAssignee(ILocaleString assignee) {
        dynamicObject.set("assignee", assignee);
    }

    @SimplePropertyAttribute(name = "formkey")
    public String getFormKey() {
        return dynamicObject.getString("formkey");
    }

    public void setFormKey(String formKey) {
        dynamicObject.set("formkey", formKey);
    }

    @SimplePropertyAttribute(name = "priority")
    public int getPriority() {
        return dynamicObject.getInt("priority");
    }

    public void setPriority(int priority) {
        dynamicObject.set("priority", priority);
    }

    @SimplePropertyAttribute(name = "duedate")
    public Date getDueDate() {
        return dynamicObject.getDate("duedate");
    }

    public void setDueDate(Date dueDate) {
        dynamicObject.set("duedate", dueDate);
    }

    @SimplePropertyAttribute(name = "claimtime")
    public Date getClaimTime() {
        return dynamicObject.getDate("claimtime");
    }

    public void setClaimTime(Date claimTime) {
        dynamicObject.set("claimtime", claimTime);
    }

    @SimplePropertyAttribute(name = "category")
    public String getCategory() {
        return dynamicObject.getString("category");
    }

    public void setCategory(String category) {
        dynamicObject.set("category", category);
    }

    /**
     * Stored flags with no rule here tying them to other fields. The links made by
     * addUserIdentityLink carry their own display flag of true.
     */
    @SimplePropertyAttribute(name = "display")
    public boolean isDisplay() {
        return dynamicObject.getBoolean("display");
    }

    public void setDisplay(boolean display) {
        dynamicObject.set("display", display);
    }

    /**
     * starterid passes through normalizeId, while senderid below is kept as text and returned as
     * stored.
     */
    @SimplePropertyAttribute(name = "starterid")
    public Long getStarterId() {
        return normalizeId(dynamicObject.getLong("starterid"));
    }

    public void setStarterId(Long starterId) {
        dynamicObject.set("starterid", starterId);
    }

    @SimplePropertyAttribute(name = "startname")
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString("startname");
    }

    public void setStartName(ILocaleString startName) {
        dynamicObject.set("startname", startName);
    }

    @SimplePropertyAttribute(name = "senderid")
    public String getSenderId() {
        return dynamicObject.getString("senderid");
    }

    public void setSenderId(String senderId) {
        dynamicObject.set("senderid", senderId);
    }

    @SimplePropertyAttribute(name = "sendername")
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString("sendername");
    }

    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set("sendername", senderName);
    }

    @SimplePropertyAttribute(name = "entityname")
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityname", entityName);
    }

    @SimplePropertyAttribute(name = "subject")
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    public Long getTaskId() {
        // The task's own id, so task id and entity id are one value.
        return getId();
    }

    /** The user who handles the task. */
    @Override
    public Long getUserId() {
        // Reads assigneeid and ignores ownerid, unlike getTaskAssignee, which falls back to the
        // owner's name.
        return getAssigneeId();
    }

    /** A running task has not ended; the end time is kept on the task's history. */
    @Override
    public Date getEndTime() {
        return null;
    }

    @SimplePropertyAttribute(name = "assigneeid")
    public Long getAssigneeId() {
        return normalizeId(dynamicObject.getLong("assigneeid"));
    }

    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set("assigneeid", assigneeId);
    }

    @SimplePropertyAttribute(name = "ownerid")
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong("ownerid"));
    }

    public void setOwnerId(Long ownerId) {
        dynamicObject.set("ownerid", ownerId);
    }

    @SimplePropertyAttribute(name = "executiontype")
    public String getExecutionType() {
        return dynamicObject.getString("executiontype");
    }

    public void setExecutionType(String executionType) {
        dynamicObject.set("executiontype", executionType);
    }

    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @SimplePropertyAttribute(name = "yzjgroupid")
    public String getYzjGroupId() {
        return dynamicObject.getString("yzjgroupid");
    }

    public void setYzjGroupId(String yzjGroupId) {
        dynamicObject.set("yzjgroupid", yzjGroupId);
    }

    @SimplePropertyAttribute(name = "processingpage")
    public String getProcessingPage() {
        return dynamicObject.getString("processingpage");
    }

    public void setProcessingPage(String processingPage) {
        dynamicObject.set("processingpage", processingPage);
    }

    @SimplePropertyAttribute(name = "processingmobilepage")
    public String getProcessingMobilePage() {
        return dynamicObject.getString("processingmobilepage");
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set("processingmobilepage", processingMobilePage);
    }

    @SimplePropertyAttribute(name = "handlestate")
    public String getHandleState() {
        return dynamicObject.getString("handlestate");
    }

    public void setHandleState(String handleState) {
        dynamicObject.set("handlestate", handleState);
    }

    @SimplePropertyAttribute(name = "delegationstate")
    public String getDelegationState() {
        return dynamicObject.getString("delegationstate");
    }

    public void setDelegationState(String delegationState) {
        dynamicObject.set("delegationstate", delegationState);
    }

    @SimplePropertyAttribute(name = "mobileformkey")
    public String getMobileFormKey() {
        return dynamicObject.getString("mobileformkey");
    }

    public void setMobileFormKey(String mobileFormKey) {
        dynamicObject.set("mobileformkey", mobileFormKey);
    }

    @SimplePropertyAttribute(name = "createdate")
    public Date getCreateDate() {
        // Create and modify dates are plain row fields. Nothing in this class stamps them, so
        // callers have to set them.
        return dynamicObject.getDate("createdate");
    }

    public void setCreateDate(Date createDate) {
        dynamicObject.set("createdate", createDate);
    }

    @SimplePropertyAttribute(name = "modifydate")
    public Date getModifyDate() {
        return dynamicObject.getDate("modifydate");
    }

    public void setModifyDate(Date modifyDate) {
        dynamicObject.set("modifydate", modifyDate);
    }

    @SimplePropertyAttribute(name = "subactivityname")
    public ILocaleString getSubactivityname() {
        return dynamicObject.getLocaleString("subactivityname");
    }

    public void setSubactivityname(ILocaleString subactivityname) {
        dynamicObject.set("subactivityname", subactivityname);
    }

    @SimplePropertyAttribute(name = "endtype")
    public String getEndType() {
        return dynamicObject.getString("endtype");
    }

    public void setEndType(String endType) {
        dynamicObject.set("endtype", endType);
    }

    @SimplePropertyAttribute(name = "source")
    public String getSource() {
        return dynamicObject.getString("source");
    }

    public void setSource(String source) {
        dynamicObject.set("source", source);
    }

    /**
     * Stored text, separate from the participant links that getParticipants reads.
     */
    @SimplePropertyAttribute(name = "participantname")
    public ILocaleString getParticipantName() {
        return dynamicObject.getLocaleString("participantname");
    }

    public void setParticipantName(ILocaleString participantName) {
        dynamicObject.set("participantname", participantName);
    }

    @SimplePropertyAttribute(name = "validateoperation")
    public String getValidateOperation() {
        return dynamicObject.getString("validateoperation");
    }

    public void setValidateOperation(String validateOperation) {
        dynamicObject.set("validateoperation", validateOperation);
    }

    @SimplePropertyAttribute(name = "groupnumber")
    public Long getGroupNumber() {
        // Read through normalizeId like the id fields, though named as a number.
        return normalizeId(dynamicObject.getLong("groupnumber"));
    }

    public void setGroupNumber(Long number) {
        dynamicObject.set("groupnumber", number);
    }

    @SimplePropertyAttribute(name = "batchop")
    public String getBatchOp() {
        return dynamicObject.getString("batchop");
    }

    public void setBatchOp(String batchOp) {
        dynamicObject.set("batchop", batchOp);
    }

    @SimplePropertyAttribute(name = "billtype")
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    public void setBillType(String billType) {
        dynamicObject.set("billtype", billType);
    }

    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @SimplePropertyAttribute(name = "orgunitid")
    public Long getOrgUnitId() {
        return normalizeId(dynamicObject.getLong("orgunitid"));
    }

    public void setOrgUnitId(Long orgUnitId) {
        dynamicObject.set("orgunitid", orgUnitId);
    }

    @SimplePropertyAttribute(name = "orgviewid")
    public String getOrgViewId() {
        return dynamicObject.getString("orgviewid");
    }

    public void setOrgViewId(String orgViewId) {
        dynamicObject.set("orgviewid", orgViewId);
    }

    @SimplePropertyAttribute(name = "sendernameformat")
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString("sendernameformat");
    }

    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        dynamicObject.set("sendernameformat", senderNameFormat);
    }

    @SimplePropertyAttribute(name = "startnameformat")
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString("startnameformat");
    }

    public void setStartNameFormat(ILocaleString startNameFormat) {
        dynamicObject.set("startnameformat", startNameFormat);
    }

    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @SimplePropertyAttribute(name = "control")
    public String getControl() {
        return dynamicObject.getString("control");
    }

    public void setControl(String control) {
        dynamicObject.set("control", control);
    }

    @SimplePropertyAttribute(name = "biz_date")
    public Date getBusinessDate() {
        // The biz_ fields and bizformat are stored and read as given, with no conversion except
        // for biz_number.
        return dynamicObject.getDate("biz_date");
    }

    public void setBusinessDate(Date businessDate) {
        dynamicObject.set("biz_date", businessDate);
    }

    @SimplePropertyAttribute(name = "biz_number")
    public double getBusinessNumber() {
        // The field is read twice from the row. An empty value gives 0; otherwise the BigDecimal
        // is narrowed to double, so 12.50 reads as 12.5 and digits beyond double precision are
        // lost.
        return dynamicObject.getBigDecimal("biz_number") == null ? 0d : dynamicObject.getBigDecimal("biz_number").doubleValue();
    }

    public void setBusinessNumber(double businessNumber) {
        // Stores the double itself, while the getter reads the field back as a BigDecimal.
        dynamicObject.set("biz_number", businessNumber);
    }

    @SimplePropertyAttribute(name = "bizformat")
    public String getBusinessFormat() {
        return dynamicObject.getString("bizformat");
    }

    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set("bizformat", businessFormat);
    }

    @SimplePropertyAttribute(name = "biz_str1")
    public String getBusinessStr1() {
        return dynamicObject.getString("biz_str1");
    }

    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set("biz_str1", businessStr1);
    }

    @SimplePropertyAttribute(name = "biz_str2")
    public String getBusinessStr2() {
        return dynamicObject.getString("biz_str2");
    }

    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set("biz_str2", businessStr2);
    }

    @SimplePropertyAttribute(name = "suspensionstate")
    public String getSuspensionState() {
        // isSuspended compares this text with the suspended state code.
        return dynamicObject.getString("suspensionstate");
    }

    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionstate", suspensionState);
    }

    @SimplePropertyAttribute(name = "active")
    public boolean isActive() {
        // A plain stored flag. isSuspended does not consult it, and nothing in this class keeps
        // the two in step.
        return dynamicObject.getBoolean("active");
    }

    public void setActive(boolean active) {
        dynamicObject.set("active", active);
    }

}
