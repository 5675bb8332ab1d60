/*
 * Declares the writable side of a workflow participant link. On top of the read contract from
 * IdentityLink and Entity, it adds setters for ids, names, flags and times, and accessors for the
 * related task, process instance and process definition objects. IdentityLinkEntityImpl implements
 * it over a dynamic object, and each of its setters writes one stored property.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.IdentityLink;

public interface IdentityLinkEntity  extends IdentityLink,Entity{
	void setCompositeTaskId(Long compositeTaskId);

	Long getCompositeTaskId();
	
	/**
	 * In IdentityLinkEntityImpl this is true whenever the user id is non-null, whatever the link
	 * type.
	 */
	boolean isUser();

	void setType(String type);

	void setUserId(Long userId);

	void setTaskId(Long taskId);

	void setProcessInstanceId(Long processInstanceId);

	Long getProcessDefId();

	void setProcessDefId(Long processDefId);

	TaskEntity getTask();

	void setTask(TaskEntity task);

	ExecutionEntity getProcessInstance();

	void setProcessInstance(ExecutionEntity processInstance);

	ProcessDefinitionEntity getProcessDef();

	void setProcessDef(ProcessDefinitionEntity processDef);

	/**
	 * In IdentityLinkEntityImpl this returns the same value as getProcessDefId.
	 */
	Long getProcessDefinitionId();

	Long getOwnerId();

	void setOwnerId(Long ownerId);

	ILocaleString getTransferOpinion();

	void setTransferOpinion(ILocaleString transferOpinion);

	Long getParenttaskid();

	void setParenttaskid(Long parenttaskid);

	Integer getPriority();

	void setPriority(Integer priority);

	void setUserName(ILocaleString userName);

	ILocaleString getUserName();
	
	/**
	 * In IdentityLinkEntityImpl the formatter getters fall back to the plain name when nothing is
	 * stored, so they may return the user name.
	 */
	void setUserNameFormatter(ILocaleString userName);

	ILocaleString getUserNameFormatter();
	
	void setIsPublic(Boolean isPublic);

	Boolean getIsPublic();
	
	Long getDelegateId();

	void setDelegateId(Long delegateId);

	Boolean isDisplay();
	
	void setDisplay(Boolean isDisplay);
	
	void setTrustName(ILocaleString trustName);

	ILocaleString getTrustName();
	
	void setTrustNameFormat(ILocaleString trustNameFormat);

	ILocaleString getTrustNameFormat();
	
	void setCurrentSubject(ILocaleString currentSubject);

	ILocaleString getCurrentSubject();
	
	Date getReadTime();
	
	void setReadTime(Date readTime);

	Date getCreateDate();
	
}
