/*
 * Keeps every execution field in the backing DynamicObject and caches related objects in transient
 * fields, so a cache is lost on serialization and refilled from the row's ids by the next getter.
 * Setters that take an id clear the matching cache, while setters that take an object set the
 * cache and the id together; setCurrentTaskOnly is the one that sets only the cache. All lookups
 * go through getConfiguration, and with no configuration or no id yet they give null or an empty
 * list. The variable methods tie the execution's variables to its id and process instance, with
 * the parent execution as the next scope.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;

import kd.bos.workflow.api.constants.WFTaskResultEnum;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.VariableScopeImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * The fields of an execution row (wf_execution) and its neighbours. Parent, process instance,
 * super execution, child executions, tasks and jobs are read through their managers on first use;
 * the current flow element is found in the process definition by the activity id when it was not
 * set. As a business model it names its bill (business key and entity), which conditions on the
 * bill's fields load.
 */
public abstract class AbstractExecutionEntityImpl extends VariableScopeImpl implements ExecutionEntity, CountingExecutionEntity, IBusinessModel {
    private static final long serialVersionUID = 1L;

    /**
     * Caches of neighbouring executions, filled by their getters from parentid, processinstanceid
     * and superexecutionid; being transient, they are not serialized and are loaded again
     * afterwards.
     */
    protected transient ExecutionEntity parent;
    protected transient ExecutionEntity processInstance;
    protected transient ExecutionEntity superExecution;
    /**
     * Child executions, tasks and jobs, each loaded once as a list copy and then kept; no method
     * here clears them.
     */
    protected transient List<ExecutionEntity> executions;
    protected transient List<TaskEntity> tasks;
    protected transient List<JobEntity> jobs;
    /**
     * Cache of the flow element that activityid names; setActivityId alone does not clear it,
     * while setCurrentFlowElement changes both.
     */
    protected transient FlowElement currentFlowElement;
    /**
     * Cache of the task that currenttaskid names; setCurrentTaskId drops it only when the id
     * changes.
     */
    protected transient TaskEntity currentTask;
    /**
     * The current listener, plugin, plugin parameters, event name and delete reason live only on
     * this object and are never written to the row by this class.
     */
    protected transient ActivitiListener currentActivitiListener;
    protected transient String currentWFPlugin;
    protected transient Map<String, Object> currentWFPluginParams;
    protected transient String eventName;
    protected transient String deleteReason;
    protected boolean multiInstanceRoot;

    protected AbstractExecutionEntityImpl() {
    }

    /**
     * Wraps the given execution row; every field accessor below reads and writes it.
     */
    protected AbstractExecutionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        // The type of the backing row, taken from EntityNumberConstant.EXECUTION.
        return EntityNumberConstant.EXECUTION;
    }

    // tree

    @Override
    @SimplePropertyAttribute(name = "parentid")
    public Long getParentId() {
        // Long ids in this class go through normalizeId on reading, while their setters store what
        // they are given, null included.
        return normalizeId(dynamicObject.getLong("parentid"));
    }

    @Override
    public void setParentId(Long parentId) {
        // Clearing the cache makes the next getParent load the execution with the new id instead
        // of returning the old parent.
        dynamicObject.set("parentid", parentId);
        parent = null;
    }

    @Override
    public ExecutionEntity getParent() {
        // Loads only when nothing is cached and the row has a parent id; a lookup that returns
        // null, as one without configuration does, leaves the cache empty, so the next call tries
        // again.
        if (parent == null && getParentId() != null) {
            parent = findExecution(getParentId());
        }
        return parent;
    }

    @Override
    public void setParent(ExecutionEntity parent) {
        this.parent = parent;
        // Keeps the cache and the parentid field in step; a null parent clears both.
        dynamicObject.set("parentid", parent == null ? null : parent.getId());
    }

    @Override
    @SimplePropertyAttribute(name = "processinstanceid")
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong("processinstanceid"));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processinstanceid", processInstanceId);
        processInstance = null;
    }

    @Override
    public ExecutionEntity getProcessInstance() {
        if (processInstance == null) {
            Long processInstanceId = getProcessInstanceId();
            // A process-instance execution has its own id as processinstanceid and returns itself
            // with no lookup and no cache entry; e.g. id 100 with processinstanceid 100 gives
            // this, while processinstanceid 50 loads execution 50 and caches it.
            if (processInstanceId == null || processInstanceId.equals(getId())) {
                // A null processinstanceid gives null.
                return processInstanceId == null ? null : this;
            }
            processInstance = findExecution(processInstanceId);
        }
        return processInstance;
    }

    @Override
    public void setProcessInstance(ExecutionEntity processInstance) {
        this.processInstance = processInstance;
        dynamicObject.set("processinstanceid", processInstance == null ? null : processInstance.getId());
    }

    @Override
    @SimplePropertyAttribute(name = "rootprocessinstanceid")
    public Long getRootProcessInstanceId() {
        // A plain field; no cached object or lookup is tied to the root process instance id.
        return normalizeId(dynamicObject.getLong("rootprocessinstanceid"));
    }

    @Override
    public void setRootProcessInstanceId(Long rootProcessInstanceId) {
        dynamicObject.set("rootprocessinstanceid", rootProcessInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "superexecutionid")
    public Long getSuperExecutionId() {
        // Read as a raw value, because the field can hold a number or text; an empty string counts
        // as no super execution.
        Object value = dynamicObject.get("superexecutionid");
        if (value == null || "".equals(value)) {
            return null;
        }
        // Text is parsed with Long.valueOf, so "123" gives 123, and non-numeric text throws
        // NumberFormatException.
        return normalizeId(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString()));
    }

    @Override
    public ExecutionEntity getSuperExecution() {
        // Cached after a load that finds it; setSuperExecutionId clears the cache.
        if (superExecution == null && getSuperExecutionId() != null) {
            superExecution = findExecution(getSuperExecutionId());
        }
        return superExecution;
    }

    @Override
    public List<ExecutionEntity> getExecutions() {
        if (executions == null) {
            // An execution without an id or configuration gets an empty list, and that list stays
            // cached, so children saved later are not seen through this object; the manager's
            // result is copied into an ArrayList that callers may change, and this class writes no
            // such change anywhere.
            executions = getId() == null || getConfiguration() == null ? new ArrayList<ExecutionEntity>()
                    : new ArrayList<ExecutionEntity>(getConfiguration().getExecutionEntityManager()
                            .findChildExecutionsByParentExecutionId(getId()));
        }
        return executions;
    }

    @Override
    public List<TaskEntity> getTasks() {
        if (tasks == null) {
            // Same rule as getExecutions: loaded once by this execution's id, and empty without an
            // id or configuration; getJobs follows it too.
            tasks = getId() == null || getConfiguration() == null ? new ArrayList<TaskEntity>()
                    : new ArrayList<TaskEntity>(getConfiguration().getTaskEntityManager().findTasksByExecutionId(getId()));
        }
        return tasks;
    }

    @Override
    public List<JobEntity> getJobs() {
        if (jobs == null) {
            jobs = getId() == null || getConfiguration() == null ? new ArrayList<JobEntity>()
                    : new ArrayList<JobEntity>(getConfiguration().getJobEntityManager().findJobsByExecutionId(getId()));
        }
        return jobs;
    }

    // position

    @Override
    @SimplePropertyAttribute(name = "processdefinitionid")
    public Long getProcessDefinitionId() {
        return normalizeId(dynamicObject.getLong("processdefinitionid"));
    }

    @Override
    public void setProcessDefinitionId(Long processDefinitionId) {
        dynamicObject.set("processdefinitionid", processDefinitionId);
    }

    @Override
    @SimplePropertyAttribute(name = "schemeid")
    public Long getSchemeId() {
        return normalizeId(dynamicObject.getLong("schemeid"));
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeid", schemeId);
    }

    @Override
    @SimplePropertyAttribute(name = "activityid")
    public String getActivityId() {
        return dynamicObject.getString("activityid");
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set("activityid", activityId);
    }

    @Override
    public String getCurrentActivityId() {
        // Another name for the activityid field, with no state of its own.
        return getActivityId();
    }

    @Override
    @SimplePropertyAttribute(name = "activityname")
    public ILocaleString getActivityName() {
        return dynamicObject.getLocaleString("activityname");
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set("activityname", activityName);
    }

    @Override
    public FlowElement getCurrentFlowElement() {
        // Needs both the activity id and the process definition id; the process instance id is
        // passed as well and may be null.
        if (currentFlowElement == null && getActivityId() != null && getProcessDefinitionId() != null) {
            // A null result is not cached, so the lookup repeats on each call until an element is
            // found.
            currentFlowElement = ProcessDefinitionUtil.getFlowElement(getProcessDefinitionId(), getProcessInstanceId(), getActivityId());
        }
        return currentFlowElement;
    }

    /**
     * Also moves the execution's activity id to the element.
     */
    @Override
    public void setCurrentFlowElement(FlowElement currentFlowElement) {
        this.currentFlowElement = currentFlowElement;
        // Keeps activityid in step with the element; a null element clears the activity id too.
        setActivityId(currentFlowElement == null ? null : currentFlowElement.getId());
    }

    @Override
    @SimplePropertyAttribute(name = "currentactinstid")
    public Long getCurrentActInstId() {
        return normalizeId(dynamicObject.getLong("currentactinstid"));
    }

    @Override
    public void setCurrentActInstId(Long currentActInstId) {
        dynamicObject.set("currentactinstid", currentActInstId);
    }

    @Override
    @SimplePropertyAttribute(name = "currenttaskid")
    public Long getCurrentTaskId() {
        return normalizeId(dynamicObject.getLong("currenttaskid"));
    }

    @Override
    public void setCurrentTaskId(Long currentTaskId) {
        dynamicObject.set("currenttaskid", currentTaskId);
        // The cached task is kept only when it has the same id; e.g. a cached task 7 stays for id
        // 7, but for id 8 or null it is dropped and loaded again on demand.
        if (currentTask != null && (currentTaskId == null || !currentTaskId.equals(currentTask.getId()))) {
            currentTask = null;
        }
    }

    @Override
    public TaskEntity getCurrentTask() {
        // Loaded by id through the task manager, and only when there is a configuration; without
        // one this returns null.
        if (currentTask == null && getCurrentTaskId() != null && getConfiguration() != null) {
            currentTask = getConfiguration().getTaskEntityManager().findById(getCurrentTaskId());
        }
        return currentTask;
    }

    @Override
    public void setCurrentTask(TaskEntity currentTask) {
        this.currentTask = currentTask;
        // Sets the cache and the currenttaskid field together.
        dynamicObject.set("currenttaskid", currentTask == null ? null : currentTask.getId());
    }

    @Override
    public void setCurrentTaskOnly(TaskEntity currentTask) {
        // Changes only the cache, not the currenttaskid field, so getCurrentTask returns this task
        // even when the row names another.
        this.currentTask = currentTask;
    }

    // state

    @Override
    @SimplePropertyAttribute(name = "active")
    public boolean isActive() {
        return dynamicObject.getBoolean("active");
    }

    @Override
    public void setActive(boolean active) {
        dynamicObject.set("active", active);
    }

    @Override
    public void setActive(Boolean active) {
        // null counts as false; setBillExecution, setCountEnabled and setEventScope map null the
        // same way.
        setActive(Boolean.TRUE.equals(active));
    }

    @Override
    @SimplePropertyAttribute(name = "scope")
    public boolean isScope() {
        return dynamicObject.getBoolean("scope");
    }

    @Override
    public void setScope(boolean scope) {
        dynamicObject.set("scope", scope);
    }

    @Override
    @SimplePropertyAttribute(name = "multiinstanceroot")
    public boolean isMultiInstanceRoot() {
        return dynamicObject.getBoolean("multiinstanceroot");
    }

    @Override
    public void setMultiInstanceRoot(boolean multiInstanceRoot) {
        dynamicObject.set("multiinstanceroot", multiInstanceRoot);
    }

    @Override
    @SimplePropertyAttribute(name = "billexecution")
    public boolean isBillExecution() {
        return dynamicObject.getBoolean("billexecution");
    }

    @Override
    public void setBillExecution(Boolean billExecution) {
        dynamicObject.set("billexecution", Boolean.TRUE.equals(billExecution));
    }

    @Override
    @SimplePropertyAttribute(name = "suspensionstate")
    public String getSuspensionState() {
        return dynamicObject.getString("suspensionstate");
    }

    @Override
    public void setSuspensionState(String suspensionState) {
        dynamicObject.set("suspensionstate", suspensionState);
    }

    /**
     * Suspended when its suspension state says so (ManagementConstants.SUSPENDED).
     */
    @Override
    public boolean isSuspended() {
        // equals is called on the constant's code, so a null state read from the row does not
        // itself throw here.
        return ManagementConstants.SUSPENDED.getStateCode()
                .equals(getSuspensionState());
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public ActivitiListener getCurrentActivitiListener() {
        return currentActivitiListener;
    }

    @Override
    public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
        this.currentActivitiListener = currentActivitiListener;
    }

    public String getCurrentWFPlugin() {
        return currentWFPlugin;
    }

    @Override
    public void setCurrentWFPlugin(String currentWFPlugin) {
        this.currentWFPlugin = currentWFPlugin;
    }

    /** The result of the current task is kept in the task's local variable named after the part. */
    @Override
    public Object getCurrentTaskResult(WFTaskResultEnum resultKey) {
        TaskEntity task = getCurrentTask();
        // resultKey must not be null, as its name() is taken as the variable name.
        return task == null ? null : task.getVariableLocal(resultKey.name());
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return currentWFPluginParams;
    }

    @Override
    public void setCurrentWFPluginParams(Map<String, Object> currentWFPluginParams) {
        this.currentWFPluginParams = currentWFPluginParams;
    }

    @Override
    public String getDeleteReason() {
        return deleteReason;
    }

    @Override
    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }

    // business

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinessKey() {
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businesskey", businessKey);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }

    @Override
    @SimplePropertyAttribute(name = "billtype")
    public String getBillType() {
        return dynamicObject.getString("billtype");
    }

    @Override
    public void setBillType(String billType) {
        dynamicObject.set("billtype", billType);
    }

    @Override
    @SimplePropertyAttribute(name = "biztraceno")
    public String getBizTraceNo() {
        return dynamicObject.getString("biztraceno");
    }

    @Override
    public void setBizTraceNo(String bizTraceNo) {
        dynamicObject.set("biztraceno", bizTraceNo);
    }

    @Override
    @SimplePropertyAttribute(name = "subject")
    public ILocaleString getSubject() {
        return dynamicObject.getLocaleString("subject");
    }

    @Override
    public void setSubject(ILocaleString subject) {
        dynamicObject.set("subject", subject);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "entrabillname")
    public ILocaleString getEntraBillName() {
        return dynamicObject.getLocaleString("entrabillname");
    }

    @Override
    public void setEntraBillName(ILocaleString entraBillName) {
        dynamicObject.set("entrabillname", entraBillName);
    }

    @Override
    @SimplePropertyAttribute(name = "presentassignee")
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString("presentassignee");
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        dynamicObject.set("presentassignee", presentAssignee);
    }

    /**
     * The formatted name of the starter, kept on the process instance.
     */
    @Override
    @SimplePropertyAttribute(name = "starusernameformat")
    public ILocaleString getStarUserNameFormat() {
        ILocaleString format = dynamicObject.getLocaleString("starusernameformat");
        // Falls back to the process instance only when this row's value is empty; the instance !=
        // this check keeps a process-instance execution, whose getProcessInstance returns itself,
        // from calling itself without end.
        if (WfUtils.isEmpty(format)) {
            ExecutionEntity instance = getProcessInstance();
            if (instance != null && instance != this) {
                return instance.getStarUserNameFormat();
            }
        }
        return format;
    }

    @Override
    public void setStarUserNameFormat(ILocaleString starUserNameFormat) {
        dynamicObject.set("starusernameformat", starUserNameFormat);
    }

    @Override
    @SimplePropertyAttribute(name = "processtype")
    public String getProcessType() {
        return dynamicObject.getString("processtype");
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set("processtype", processType);
    }

    @Override
    @SimplePropertyAttribute(name = "startuserid")
    public Long getStartUserId() {
        return normalizeId(dynamicObject.getLong("startuserid"));
    }

    @Override
    public void setStartUserId(Long startUserId) {
        dynamicObject.set("startuserid", startUserId);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public Long getCreatorId() {
        return normalizeId(dynamicObject.getLong("creatorid"));
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "createdate")
    public Date getStartTime() {
        // The start time is stored in the createdate field; setCreateDate below writes the same
        // field through setStartTime.
        return dynamicObject.getDate("createdate");
    }

    @Override
    public void setStartTime(Date startTime) {
        dynamicObject.set("createdate", startTime);
    }

    @Override
    public void setModifyDate(Date modifyDate) {
        // Write-only here: this class has no getter for modifydate.
        dynamicObject.set("modifydate", modifyDate);
    }

    @Override
    @SimplePropertyAttribute(name = "mainorgid")
    public Long getMainOrgId() {
        return normalizeId(dynamicObject.getLong("mainorgid"));
    }

    @Override
    public void setMainOrgId(Long mainOrgId) {
        dynamicObject.set("mainorgid", mainOrgId);
    }

    // counts

    @Override
    @SimplePropertyAttribute(name = "countenabled")
    public boolean isCountEnabled() {
        return dynamicObject.getBoolean("countenabled");
    }

    @Override
    public void setCountEnabled(Boolean countEnabled) {
        dynamicObject.set("countenabled", Boolean.TRUE.equals(countEnabled));
    }

    @Override
    @SimplePropertyAttribute(name = "eventsubscriptioncount")
    public int getEventSubscriptionCount() {
        // These counts are plain int fields; this class changes them only through their setters,
        // never when tasks, jobs or variables are added.
        return dynamicObject.getInt("eventsubscriptioncount");
    }

    @Override
    public void setEventSubscriptionCount(int count) {
        dynamicObject.set("eventsubscriptioncount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "taskcount")
    public int getTaskCount() {
        return dynamicObject.getInt("taskcount");
    }

    @Override
    public void setTaskCount(int count) {
        dynamicObject.set("taskcount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "jobcount")
    public int getJobCount() {
        return dynamicObject.getInt("jobcount");
    }

    @Override
    public void setJobCount(int count) {
        dynamicObject.set("jobcount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "timerjobcount")
    public int getTimerJobCount() {
        return dynamicObject.getInt("timerjobcount");
    }

    @Override
    public void setTimerJobCount(int count) {
        dynamicObject.set("timerjobcount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "suspendedjobcount")
    public int getSuspendedJobCount() {
        return dynamicObject.getInt("suspendedjobcount");
    }

    @Override
    public void setSuspendedJobCount(int count) {
        dynamicObject.set("suspendedjobcount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "deadletterjobcount")
    public int getDeadLetterJobCount() {
        return dynamicObject.getInt("deadletterjobcount");
    }

    @Override
    public void setDeadLetterJobCount(int count) {
        dynamicObject.set("deadletterjobcount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "variablecount")
    public int getVariableCount() {
        return dynamicObject.getInt("variablecount");
    }

    @Override
    public void setVariableCount(int count) {
        dynamicObject.set("variablecount", count);
    }

    @Override
    @SimplePropertyAttribute(name = "identitylinkcount")
    public int getIdentityLinkCount() {
        return dynamicObject.getInt("identitylinkcount");
    }

    @Override
    public void setIdentityLinkCount(int count) {
        dynamicObject.set("identitylinkcount", count);
    }

    public void setSuperExecutionId(Long superExecutionId) {
        dynamicObject.set("superexecutionid", superExecutionId);
        // Clears the cached super execution, so getSuperExecution loads the execution with the new
        // id.
        superExecution = null;
    }

    public void setCreateDate(Date createDate) {
        // The same field as setStartTime, so both names change one value.
        setStartTime(createDate);
    }

    public void setEventScope(Boolean eventScope) {
        dynamicObject.set("eventscope", Boolean.TRUE.equals(eventScope));
    }

    public void setTestingPlanId(Long testingPlanId) {
        // Write-only here: this class has no getter for testingplanid.
        dynamicObject.set("testingplanid", testingPlanId);
    }

    // variables

    @Override
    protected List<VariableInstanceEntity> loadVariableInstances() {
        // Loads the variable rows stored under this execution's id.
        return getVariableInstanceEntityManager().findVariableInstancesByExecutionId(getId());
    }

    @Override
    protected VariableScopeImpl getParentVariableScope() {
        ExecutionEntity parentExecution = getParent();
        // The parent execution becomes the next variable scope; an execution without a parent, or
        // with one that is not a VariableScopeImpl, gives null.
        return parentExecution instanceof VariableScopeImpl ? (VariableScopeImpl) parentExecution : null;
    }

    @Override
    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        // New variable rows record this execution and its process instance, so
        // loadVariableInstances finds them again by the execution id.
        variableInstance.setExecutionId(getId());
        variableInstance.setProcessInstanceId(getProcessInstanceId());
    }

    protected ExecutionEntity findExecution(Long executionId) {
        ProcessEngineConfigurationImpl configuration = getConfiguration();
        // Returns null rather than failing when there is no engine configuration, and each lazy
        // getter keeps its cache empty in that case.
        return configuration == null ? null : configuration.getExecutionEntityManager().findById(executionId);
    }

    protected ProcessEngineConfigurationImpl getConfiguration() {
        // The one place lookups get the configuration from, so a subclass can supply another by
        // overriding it.
        return getProcessEngineConfiguration();
    }
}
