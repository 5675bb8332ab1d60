/*
 * Declares the stored form of a workflow execution, which the execution manager creates, queries
 * and deletes. The ids of the parent, process instance, root instance and super execution place
 * the execution in its tree. Activity, flow element, current activity instance and current task
 * say where it stands. The task, job and child-execution lists and the variable map are live
 * collections that the manager changes in place when it creates or deletes executions. Bill and
 * business fields are copied from parent to child.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.runtime.ProcessInstance;

/**
 * A process instance or one of its branches as stored: where it stands (activity, flow element,
 * current task), its tree (parent, process instance, super execution) and its variables.
 */
public interface ExecutionEntity extends DelegateExecution, ProcessInstance, Entity {

    @Override
    Long getId();

    @Override
    ExecutionEntity getParent();

    /**
     * createChildExecution links a child to its parent through this call alone, with no call to
     * setParentId.
     */
    void setParent(ExecutionEntity parent);

    Long getParentId();

    void setParentId(Long parentId);

    ExecutionEntity getProcessInstance();

    void setProcessInstance(ExecutionEntity processInstance);

    void setProcessInstanceId(Long processInstanceId);

    /**
     * Copied unchanged from the parent into each child by createChildExecution.
     */
    Long getRootProcessInstanceId();

    void setRootProcessInstanceId(Long rootProcessInstanceId);

    ExecutionEntity getSuperExecution();

    /**
     * Id of the execution in a calling process; findSubProcessInstanceBySuperExecutionId looks
     * instances up by it, and inProcess passes over an instance whose value here is not empty.
     */
    Long getSuperExecutionId();

    void setSuperExecutionId(Long superExecutionId);

    void setProcessDefinitionId(Long processDefinitionId);

    void setBusinessKey(String businessKey);

    void setEntityNumber(String entityNumber);

    void setActivityId(String activityId);

    ILocaleString getActivityName();

    void setActivityName(ILocaleString activityName);

    void setCurrentFlowElement(FlowElement currentFlowElement);

    void setCurrentActInstId(Long currentActInstId);

    TaskEntity getCurrentTask();

    /**
     * Sets the current task and its id.
     */
    void setCurrentTask(TaskEntity currentTask);

    /**
     * Sets the current task object, leaving the stored current task id as it is.
     */
    void setCurrentTaskOnly(TaskEntity currentTask);

    void setCurrentTaskId(Long currentTaskId);

    /**
     * The manager deletes every task and job through a copy of these lists and then clears them,
     * so after deleteDataForExecution they are empty.
     */
    List<TaskEntity> getTasks();

    List<JobEntity> getJobs();

    /**
     * createChildExecution appends to this list and deleteExecutionAndRelatedData removes from it,
     * keeping the parent's in-memory children in step with the stored rows.
     */
    List<ExecutionEntity> getExecutions();

    boolean isActive();

    /**
     * Takes a Boolean while isActive returns a primitive boolean; the manager passes only true or
     * false.
     */
    void setActive(Boolean active);

    boolean isScope();

    void setScope(boolean scope);

    boolean isMultiInstanceRoot();

    void setMultiInstanceRoot(boolean multiInstanceRoot);

    boolean isBillExecution();

    void setBillExecution(Boolean billExecution);

    String getSuspensionState();

    void setSuspensionState(String suspensionState);

    String getEventName();

    void setStartUserId(Long startUserId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    void setBillNo(String billNo);

    String getBillType();

    void setBillType(String billType);

    String getBizTraceNo();

    void setBizTraceNo(String bizTraceNo);

    ILocaleString getSubject();

    void setSubject(ILocaleString subject);

    ILocaleString getName();

    void setName(ILocaleString name);

    ILocaleString getEntraBillName();

    void setEntraBillName(ILocaleString entraBillName);

    ILocaleString getPresentAssignee();

    void setPresentAssignee(ILocaleString presentAssignee);

    ILocaleString getStarUserNameFormat();

    void setStarUserNameFormat(ILocaleString starUserNameFormat);

    String getProcessType();

    void setProcessType(String processType);

    Long getSchemeId();

    void setSchemeId(Long schemeId);

    Date getStartTime();

    void setStartTime(Date startTime);

    void setModifyDate(Date modifyDate);

    Long getMainOrgId();

    void setMainOrgId(Long mainOrgId);

    Set<String> getVariableNamesLocal();

    Map<String, VariableInstanceEntity> getVariableInstanceEntities();

    void setDeleteReason(String deleteReason);

    String getDeleteReason();
}
