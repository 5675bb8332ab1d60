package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.IdentityLink;

/**
 * Participant link between a user and a task, process instance or definition, with display data
 * for that participant.
 */
public interface IdentityLinkEntity  extends IdentityLink,Entity{
	void setCompositeTaskId(Long paramLong);

	Long getCompositeTaskId();
	
	/**
	 * True when a user id is present.
	 */
	boolean isUser();

	void setType(String paramString);

	void setUserId(Long paramString);

	void setTaskId(Long paramLong);

	void setProcessInstanceId(Long paramLong);

	Long getProcessDefId();

	void setProcessDefId(Long paramLong);

	TaskEntity getTask();

	void setTask(TaskEntity paramTaskEntity);

	ExecutionEntity getProcessInstance();

	void setProcessInstance(ExecutionEntity paramExecutionEntity);

	ProcessDefinitionEntity getProcessDef();

	void setProcessDef(ProcessDefinitionEntity paramProcessDefinitionEntity);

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
	
	void setUserNameFormatter(ILocaleString userName);

	ILocaleString getUserNameFormatter();
	
	void setIsPublic(Boolean isPublic);

	Boolean getIsPublic();
	
	Long getDelegateId();

	void setDelegateId(Long delegateId);

	/**
	 * Returns a Boolean, so callers must allow for null.
	 */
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
