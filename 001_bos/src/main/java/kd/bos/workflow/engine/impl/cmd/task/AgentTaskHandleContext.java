/*
 * Carries the state gathered while a task is opened for handling. This includes the task itself,
 * whether the task and its bill exist, whether the user may only view them, how and where the page
 * is shown, form keys, related tasks, and why a task is missing. It is a mutable holder whose
 * getters and setters read and write the protected fields directly, with no checks and no rules
 * across fields. Callers fill it in step by step, and later code reads the result. The Boolean
 * flags are wrapper objects with fixed defaults, except showByURL.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.DefaultWorkflowElement;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * 
 * 任务处理上下文：包含任务处理相关的基本信息（任务、单据、页面、关联任务等）
 * 
 */
public class AgentTaskHandleContext {
	// TaskInfo
	protected TaskInfo task = null;
	// 类型
	protected String type = null;
	// 当前节点表单是否只可查看
	protected Boolean onlyView = true;
	// 单据是否可以查看
	protected Boolean billView =true;
	// 任务id
	protected Long taskId = null;
	// 是否存在任务
	protected Boolean taskExist = true;
	// 是否存在单据
	protected Boolean billExist = true;
	// 是否在PC端显示
	protected Boolean pcShow = true;
	// 任务是否可协调
	protected Boolean taskCoordinate = false;
	// 是否通过URL显示
	protected Boolean showByURL;
	// 节点的formKey
	protected String formKey;
	// 节点的移动端formKey
	protected String mobileFormKey;
	// 是否来自流程历史
	protected Boolean fromHistory = false;
	// 说明文档
	protected String documentation;
	// 页面参数
	protected String pageParameter;
	// 关联的待办id映射
	protected Map<Long, DefaultWorkflowElement> relateTaskInfos = new HashMap<Long, DefaultWorkflowElement>();
	// 发起应用Id
	protected String startAppId;
	// 流程历史中的待办任务描述
	protected String hiTaskDescription;
	// 是否任务参与人
	protected Boolean taskParticipant = false;
	// 是否委托任务
	protected Boolean delegate = false;
	// 任务不存在的原因
	protected String taskNotExistReason;
	// 任务不存在
	public static final String TASKNOTEXISTREASON_NOTEXIST = "taskNotExistReason_notExist";
	// 无权查看
	public static final String TASKNOTEXISTREASON_CHECKRIGHT = "taskNotExistReason_checkRight";
	// 用户账号原因
	public static final String TASKNOTEXISTREASON_USERACCOUNT = "taskNotExistReason_userAccount";

	public TaskInfo getTask() {
		return task;
	}

	public void setTask(TaskInfo task) {
		this.task = task;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Defaults to true, as do billView, taskExist, billExist and pcShow. taskCoordinate,
	 * fromHistory, taskParticipant and delegate default to false. The setters accept null, after
	 * which these getters return null.
	 */
	public Boolean getOnlyView() {
		return onlyView;
	}

	public void setOnlyView(Boolean onlyView) {
		this.onlyView = onlyView;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Changing taskExist leaves taskNotExistReason untouched, so callers must set the two
	 * together.
	 */
	public void setTaskExist(Boolean taskExist) {
		this.taskExist = taskExist;
	}

	public Boolean getTaskExist() {
		return taskExist;
	}

	public void setBillExist(Boolean billExist) {
		this.billExist = billExist;
	}

	public Boolean getBillExist() {
		return billExist;
	}

	/**
	 * Writes pcShow, which getPcShow reads back.
	 */
	public void setPCShow(Boolean isPCShow) {
		this.pcShow = isPCShow;
	}

	public Boolean getPcShow() {
		return pcShow;
	}

	public Boolean getTaskCoordinate() {
		return taskCoordinate;
	}

	public void setTaskCoordinate(Boolean taskCoordinate) {
		this.taskCoordinate = taskCoordinate;
	}

	/**
	 * showByURL has no default, so this returns null until setShowByURL runs. Unboxing it to
	 * boolean before then throws NullPointerException.
	 */
	public Boolean isShowByURL() {
		return showByURL;
	}

	public void setShowByURL(Boolean processInstance) {
		this.showByURL = processInstance;
	}

	/**
	 * Returns the live map, which starts as an empty HashMap, so entries that callers add are
	 * stored in this context.
	 */
	public Map<Long, DefaultWorkflowElement> getRelateTaskInfos() {
		return relateTaskInfos;
	}

	/**
	 * Replaces the map reference. Passing null makes getRelateTaskInfos return null instead of an
	 * empty map.
	 */
	public void setRelateTaskInfos(Map<Long, DefaultWorkflowElement> relateTaskInfos) {
		this.relateTaskInfos = relateTaskInfos;
	}

	public void setFormKey(String formKey) {
		this.formKey = formKey;
	}

	public String getFormKey() {
		return formKey;
	}

	public String getMobileFormKey() {
		return mobileFormKey;
	}

	public void setMobileFormKey(String mobileFormKey) {
		this.mobileFormKey = mobileFormKey;
	}

	public Boolean isFromHistory() {
		return fromHistory;
	}

	public void setFromHistory(Boolean fromHistory) {
		this.fromHistory = fromHistory;
	}

	public Boolean getBillView() {
		return billView;
	}

	public void setBillView(Boolean billView) {
		this.billView = billView;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getPageParameter() {
		return pageParameter;
	}

	public void setPageParameter(String pageParameter) {
		this.pageParameter = pageParameter;
	}

	public String getStartAppId() {
		return startAppId;
	}

	public void setStartAppId(String startAppId) {
		this.startAppId = startAppId;
	}

	public String getHiTaskDescription() {
		return hiTaskDescription;
	}

	public void setHiTaskDescription(String hiTaskDescription) {
		this.hiTaskDescription = hiTaskDescription;
	}

	public void setTaskParticipant(Boolean taskParticipant) {
		this.taskParticipant = taskParticipant;
	}

	public Boolean getTaskParticipant() {
		return taskParticipant;
	}

	public void setDelegate(Boolean delegate) {
		this.delegate = delegate;
	}

	public Boolean getDelegate() {
		return delegate;
	}

	/**
	 * Nothing limits this to the TASKNOTEXISTREASON_ constants; any string, or null, is stored as
	 * given.
	 */
	public String getTaskNotExistReason() {
		return taskNotExistReason;
	}

	public void setTaskNotExistReason(String taskNotExistReason) {
		this.taskNotExistReason = taskNotExistReason;
	}

}
