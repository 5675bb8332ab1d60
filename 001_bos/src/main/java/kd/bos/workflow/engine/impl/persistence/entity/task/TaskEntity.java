/*
 * Declares the writable, persistence-side view of a workflow task. It joins the variable scope,
 * public task, delegate task and entity contracts. It adds getters and setters for execution and
 * process links, participants, localized display names and business fields. The managers here read
 * it: they take getSubject and the process instance id to fill a rule relation, and getId to key
 * transfer rule conditions.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.DelegateTask;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.task.Task;

public interface TaskEntity extends VariableScope, Task, DelegateTask, Entity {
	/**
	 * Returns the linked execution object; setExecutionId and setExecution set the link by id or
	 * by object.
	 */
	ExecutionEntity getExecution();

	void setExecutionId(Long executionId);

	void setExecution(ExecutionEntity execution);

	List<IdentityLinkEntity> getIdentityLinks();

	void setExecutionVariables(Map<String, Object> variables);

	void setProcessDefinitionId(Long processDefinitionId);

	void setEventName(String eventName);

	void setCurrentActivitiListener(ActivitiListener listener);

	/**
	 * Returns the process instance as an execution entity, while setProcessInstanceId sets only
	 * its id.
	 */
	ExecutionEntity getProcessInstance();

	void setProcessInstanceId(Long processInstanceId);

	String getSuspensionState();

	void setSuspensionState(String suspensionState);

	void setTaskDefinitionKey(String taskDefinitionKey);

	Map<String, VariableInstanceEntity> getVariableInstanceEntities();

	void forceUpdate();

	boolean isDeleted();

	void setDeleted(boolean deleted);

	Date getClaimTime();

	void setClaimTime(Date claimTime);

	void setEntityName(ILocaleString entityName);

	boolean isDisplay();
	
	Long getStarterId();
	
	String getSenderId();
	
	ILocaleString getEntityName();
	
	/**
	 * Subject as an ILocaleString; RuleTaskRelationEntityManagerImpl copies it into a relation's
	 * current subject when that is empty.
	 */
	ILocaleString getSubject();
	
	void setExecutionType(String executionType);
	
	void setEntityNumber(String entityNumber);
	
	void setBusinessKey(String businessKey);
	
	String getBusinessKey();
	
	/**
	 * Assignee, owner and starter are exposed as Long ids, while getSenderId and setSenderId use a
	 * String.
	 */
	Long getAssigneeId();
	
	Long getOwnerId();

	ILocaleString getOwner();
		
	void setStarterId(Long starterId);
	
	void setSenderId(String senderId);
	
	void setDisplay(boolean display);

	public String getEntityNumber();

	void setAssigneeId(Long assigneeId);

	void setOwnerId(Long ownerId);
	
	void setYzjGroupId(String yzjGroupId);
	
	String getYzjGroupId();

	String getProcessingPage();

	String getProcessingMobilePage();

	void setSenderName(ILocaleString senderName);

	/**
	 * Sets the task that getParentTaskInstance returns.
	 */
	void setParentTaskInstance(TaskEntity parentTaskInstance);

	/**
	 * 每个任务引用的父任务实例
	 */
	TaskEntity getParentTaskInstance();

	void setStartName(ILocaleString startName);

	ILocaleString getStartName();

	/**
	 * 设置任务发起人姓名格式化
	 * @param startNameFormat
	 */
	void setStartNameFormat(ILocaleString startNameFormat);
	
	/**
	 * 获取任务发起人姓名格式化 
	 */
	ILocaleString getStartNameFormat();
	
	/**
	 * 设置任务发送人姓名格式化
	 * @param senderNameFormat
	 */
	void setSenderNameFormat(ILocaleString senderNameFormat);
	
	/**
	 * 获取任务发送人姓名格式化 
	 */
	ILocaleString getSenderNameFormat();
	
	String getExecutionType();

	ILocaleString getSenderName();

	String getHandleState();
	
	String getMobileFormKey();

	void setActive(boolean active);

	boolean isActive();

	void setBillNo(String billNo);

	String getBillNo();

	ILocaleString getSubactivityname();

	void setName(ILocaleString name);

	void setEndType(String endType);

	String getEndType();
	
	ILocaleString getParticipantName();
	
	void setParticipantName(ILocaleString participantName);

	void setSource(String source);

	String getSource();

	String getValidateOperation();

	void setValidateOperation(String validateOperation);

	/**
	 * Group number is a Long, and its setter's parameter is named number.
	 */
	Long getGroupNumber();

	void setGroupNumber(Long number);

	void setBatchOp(String operation);

	String getBatchOp();

	void setBillType(String billType);

	String getBillType();

	String getBizTraceNo();

	void setBizTraceNo(String bizTraceNo);

	void setOrgUnitId(Long orgUnitId);
	
	Long getOrgUnitId();
	
	String getOrgViewId();

	void setOrgViewId(String orgViewId);

	String getProcessType();

	void setProcessType(String processType);

	String getControl();

	void setControl(String control);

	Date getBusinessDate();

	void setBusinessDate(Date businessDate);

	/**
	 * Business number is a primitive double, so unlike the Date and String business fields it has
	 * no null state.
	 */
	double getBusinessNumber();

	void setBusinessNumber(double businessNumber);

	String getBusinessFormat();

	void setBusinessFormat(String businessFormat);

	String getBusinessStr1();

	void setBusinessStr1(String businessStr1);

	String getBusinessStr2();

	void setBusinessStr2(String businessStr2);

}
