/*
 * Wraps a wf_participant dynamic object as an identity link entity. Each scalar getter and setter
 * reads or writes one property of dynamicObject under a key from IdentityLinkEntityConstants, and
 * most id getters pass through normalizeId. The related task, process instance and process
 * definition are held in fields. They are filled lazily from the command context's entity managers
 * on the first get, or set directly by a setter that also writes their id. getPersistentState
 * exposes a chosen subset of properties as a map, and the two format getters fall back to the
 * plain names when empty.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class IdentityLinkEntityImpl extends AbstractEntity implements IdentityLinkEntity, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Cached related entities kept outside the dynamic object, filled by the getters below or by
	 * the matching setters.
	 */
	protected TaskEntity task;

	protected ExecutionEntity processInstance;


	protected ProcessDefinitionEntity processDef;

	public IdentityLinkEntityImpl() {
	}

	/**
	 * Wraps an existing dynamic object by handing it to AbstractEntity.
	 */
	public IdentityLinkEntityImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	@Override
	public Object getPersistentState() {
		super.getPersistentState();
		// id and type are always present, and the other keys appear only when their getter returns
		// non-null. ownerid, transferopinion, priority, usernameformatter, ispublic,
		// trustnameformat and currentsubject are never put in, so a change to those alone leaves
		// this map the same.
		Map<String, Object> persistentState = new HashMap<String, Object>(12);
		persistentState.put("id", getId());
		persistentState.put("type", getType());
		if (getUserId()!= null) {
			persistentState.put("userid", getUserId());
		}
		if (getTaskId() != null) {
			persistentState.put("taskid", getTaskId());
		}
		if (getProcessInstanceId() != null) {
			persistentState.put("processinstanceid", getProcessInstanceId());
		}
		if (getProcessDefId() != null) {
			persistentState.put("processdefid", getProcessDefId());
		}
		
		if (getParenttaskid() != null) {
			persistentState.put("parenttaskid", getParenttaskid());
		}
		if (getUserName() != null) {
			persistentState.put("username", getUserName());
		}
		if (getCompositeTaskId() != null) {
			persistentState.put("compositetaskid", getCompositeTaskId());
		}
		if (getDelegateId() != null) {
			persistentState.put("delegateid", getDelegateId());
		}
		if (isDisplay() != null) {
			persistentState.put("display", isDisplay());
		}
		if (getTrustName() != null) {
			persistentState.put("trustname", getTrustName());
		}
		if(getReadTime() != null)
		{
			persistentState.put("readtime", getReadTime());
		}
		return persistentState;
	}

	@Override
	public boolean isUser() {
		// A link counts as a user link whenever the normalized user id is non-null.
		return getUserId() != null;
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.TYPE)
	public String getType() {
		return this.dynamicObject.getString(IdentityLinkEntityConstants.TYPE);
	}

	@Override
	public void setType(String type) {
		this.dynamicObject.set(IdentityLinkEntityConstants.TYPE, type);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.USERID)
	public Long getUserId() {
		// User, task, parent task, process instance, process definition and owner ids all go
		// through normalizeId before being returned.
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.USERID));
	}

	@Override
	public void setUserId(Long userId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.USERID, userId);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.TASKID)
	public Long getTaskId() {
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.TASKID));
	}

	@Override
	public void setTaskId(Long taskId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.TASKID, taskId);
	}

	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.PARENTTASKID)
	public Long getParenttaskid() {
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.PARENTTASKID));
	}

	@Override
	public void setParenttaskid(Long parenttaskid) {
		this.dynamicObject.set(IdentityLinkEntityConstants.PARENTTASKID, parenttaskid);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.PROCESSINSTANCEID)
	public Long getProcessInstanceId() {
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.PROCESSINSTANCEID));
	}

	@Override
	public void setProcessInstanceId(Long processInstanceId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.PROCESSINSTANCEID, processInstanceId);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.PROCESSDEFID)
	public Long getProcessDefId() {
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.PROCESSDEFID));
	}

	@Override
	public void setProcessDefId(Long processDefId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.PROCESSDEFID, processDefId);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.OWNERID)
	public Long getOwnerId() {
		return normalizeId(this.dynamicObject.getLong(IdentityLinkEntityConstants.OWNERID));
	}

	@Override
	public void setOwnerId(Long ownerId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.OWNERID, ownerId);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.TRANSFEROPINION)
	public ILocaleString getTransferOpinion() {
		return this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.TRANSFEROPINION);
	}

	@Override
	public void setTransferOpinion(ILocaleString transferOpinion) {
		this.dynamicObject.set(IdentityLinkEntityConstants.TRANSFEROPINION, transferOpinion);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.PRIORITY)
	public Integer getPriority() {
		return this.dynamicObject.getInt(IdentityLinkEntityConstants.PRIORITY);
	}

	@Override
	public void setPriority(Integer priority) {
		this.dynamicObject.set(IdentityLinkEntityConstants.PRIORITY, priority);
	}
	
	@Override
	public void setUserName(ILocaleString name) {
		this.dynamicObject.set(IdentityLinkEntityConstants.USERNAME, name);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.USERNAME)
	public ILocaleString getUserName() {
		return this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.USERNAME);
	}
	
	@Override
	public void setUserNameFormatter(ILocaleString nameFormatter) {
		// The formatted name is cut by WfUtils.subILocaleString to 500 before storing; setUserName
		// and setTrustNameFormat store their values uncut.
		this.dynamicObject.set(IdentityLinkEntityConstants.USERNAMEFORMATTER, WfUtils.subILocaleString(nameFormatter, 500));
	}

	

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.USERNAMEFORMATTER)
	public ILocaleString getUserNameFormatter() {
		// Example: with no formatter stored, or one that WfUtils.isEmpty treats as empty, the
		// plain user name is returned instead.
		ILocaleString userNameFormat = this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.USERNAMEFORMATTER);
		if(WfUtils.isEmpty(userNameFormat))
			userNameFormat = getUserName();
		return userNameFormat;
	}
	
	@Override
	public void setIsPublic(Boolean isPublic) {
		this.dynamicObject.set(IdentityLinkEntityConstants.ISPUBLIC, isPublic);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.ISPUBLIC)
	public Boolean getIsPublic() {
		return this.dynamicObject.getBoolean(IdentityLinkEntityConstants.ISPUBLIC);
	}
	
	
	@Override
	public void setCompositeTaskId(Long compitaskid) {
		this.dynamicObject.set(IdentityLinkEntityConstants.COMPOSITETASKID, compitaskid);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.COMPOSITETASKID)
	public Long getCompositeTaskId() {
		// Returned straight from getLong without normalizeId, unlike most id getters;
		// getDelegateId does the same.
		return this.dynamicObject.getLong(IdentityLinkEntityConstants.COMPOSITETASKID);
	}
	 
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.DELEGATEID)
	public Long getDelegateId(){
		return this.dynamicObject.getLong(IdentityLinkEntityConstants.DELEGATEID);
	}

	@Override
	public void setDelegateId(Long delegateId) {
		this.dynamicObject.set(IdentityLinkEntityConstants.DELEGATEID, delegateId);
	}

	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.DISPLAY)
	public Boolean isDisplay() {
		return this.dynamicObject.getBoolean(IdentityLinkEntityConstants.DISPLAY);
	}
	
	@Override
	public void setDisplay(Boolean isDisplay) {
		this.dynamicObject.set(IdentityLinkEntityConstants.DISPLAY, isDisplay);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.TRUSTNAME)
	public ILocaleString getTrustName() {
		return this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.TRUSTNAME);
	}

	@Override
	public void setTrustName(ILocaleString name) {
		this.dynamicObject.set(IdentityLinkEntityConstants.TRUSTNAME, name);
	}
	
	@Override
	public void setTrustNameFormat(ILocaleString trustNameFormat) {
		this.dynamicObject.set(IdentityLinkEntityConstants.TRUSTNAMEFORMAT, trustNameFormat);
		
	}
	
	@Override
	public ILocaleString getTrustNameFormat() {
		// The same fallback as getUserNameFormatter, here to the trust name; unlike most getters
		// it carries no SimplePropertyAttribute.
		ILocaleString trustNameFormat = this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.TRUSTNAMEFORMAT);
		if(WfUtils.isEmpty(trustNameFormat))
			trustNameFormat = getTrustName();
		return trustNameFormat;
	}	
	
	
	@Override
	public TaskEntity getTask() {
		// Loaded once per object: the first call with a task id asks the current command context's
		// task manager. Later calls return the cached field even if setTaskId has changed the id
		// since. Loading needs an active command context.
		if ((this.task == null) && (getTaskId() != null)) {
			this.task = Context.getCommandContext().getTaskEntityManager().findById(getTaskId());
		}
		return this.task;
	}

	@Override
	public void setTask(TaskEntity task) {
		this.task = task;

		// Reads the id from the given task, so a null argument throws NullPointerException after
		// the field has already been set to null.
		setTaskId(this.task.getId());
	}

	@Override
	public ExecutionEntity getProcessInstance() {
		// The same lazy load, through the execution manager by process instance id.
		if ((this.processInstance == null) && (getProcessInstanceId() != null)) {
			this.processInstance = Context.getCommandContext().getExecutionEntityManager()
					.findById(getProcessInstanceId());
		}
		return this.processInstance;
	}

	@Override
	public void setProcessInstance(ExecutionEntity processInstance) {
		this.processInstance = processInstance;

		// Keeps the stored id in line with the cached instance.
		setProcessInstanceId(this.processInstance.getId());
	}

	@Override
	public ProcessDefinitionEntity getProcessDef() {
		if ((this.processDef == null) && (getProcessDefId() != null)) {
			// The same lazy load, through the process definition manager by definition id.
			this.processDef = Context.getCommandContext().getProcessDefinitionEntityManager()
					.findById(getProcessDefId());
		}
		return this.processDef;
	}

	@Override
	public void setProcessDef(ProcessDefinitionEntity processDef) {
		this.processDef = processDef;

		setProcessDefId(this.processDef.getId());
	}

	@Override
	public Long getProcessDefinitionId() {
		// Alias that gives the getProcessDefinitionId name declared on the interface.
		return getProcessDefId();
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Includes ownerId, transferOpinion and priority, which getPersistentState leaves out;
		// locale strings are appended through their toString.
		sb.append("IdentityLinkEntity[id=").append(getId());
		sb.append(", type=").append(getType());
		if (getUserId() != null) {
			sb.append(", userId=").append(getUserId());
		}
		if(getOwnerId() != null)
			sb.append(", ownerId=").append(getOwnerId());
		if (getTaskId() != null) {
			sb.append(", taskId=").append(getTaskId());
		}
		if (getProcessInstanceId() != null) {
			sb.append(", processInstanceId=").append(getProcessInstanceId());
		}
		if (getProcessDefId() != null) {
			sb.append(", processDefId=").append(getProcessDefId());
		}
		if (getTransferOpinion() != null) {
			sb.append(", transferOpinion=").append(getTransferOpinion());
		}
		if(getPriority() != null)
			sb.append(", priority=").append(getPriority());
		if(getUserName() != null)
			sb.append(", userName=").append(getUserName());
		sb.append(']');
		return sb.toString();
	}
	
	@Override
	public String getDynObjTypeName() {
		// Dynamic-object type name reported for this entity.
		return "wf_participant";
	}

	@Override
	public void setCurrentSubject(ILocaleString currentSubject) {
		// currentsubject is stored and read as is, with no fallback and no property attribute.
		this.dynamicObject.set(IdentityLinkEntityConstants.CURRENTSUBJECT, currentSubject);
	}

	@Override
	public ILocaleString getCurrentSubject() {
		return this.dynamicObject.getLocaleString(IdentityLinkEntityConstants.CURRENTSUBJECT);
	}
	
	@Override
	@SimplePropertyAttribute(name = IdentityLinkEntityConstants.READTIME)
	public Date getReadTime() {
		// readtime is the only Date property that getPersistentState includes.
		return this.dynamicObject.getDate(IdentityLinkEntityConstants.READTIME);
	}
	
	@Override
	public void setReadTime(Date readTime) {
		this.dynamicObject.set(IdentityLinkEntityConstants.READTIME,readTime);	
	}

	@Override
	public Date getCreateDate() {
		// createdate is read by a literal key that IdentityLinkEntityConstants does not list, and
		// this class has no setter for it.
		return this.dynamicObject.getDate("createdate");
	}
}
