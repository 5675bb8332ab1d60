/*
 * Helpers for delegated (entrusted or proxied) to-do tasks. Several methods query participant rows
 * of type "participant" with a non-zero delegate id to tell whether a task is delegated to a user,
 * and to find who the work belongs to. Other methods build display text for a delegation, or test
 * whether a delegation setting duplicates an enabled one. recoverTaskDelegate re-applies
 * delegation to a live task through TaskBehaviorUtil and can then fire delegate events through
 * dispatchListener. Event dispatch reads the process engine configuration from Context, so it
 * needs an engine context on the current thread.
 */
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateTaskEventProperties;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.service.WorkflowService;

/**
 * 待办委托工具类
 */
public class TaskDelegateUtil {

    private TaskDelegateUtil() {
    }
    
    /**
     * Compared against the showType argument of getDelegateAssigneeName to choose the text
     * pattern.
     */
    public static final String ENTRUST = "entrust";//委托
    public static final String REPLACE = "replace";//代理
	
	/**
	 * 只要有一个任务被委托就返回true
	 * @param taskId
	 */
	public static boolean isContainDelegateTask(Long taskId) {
		// Any delegated participant row on the task counts, whoever the user is.
		QFilter filter1 = new QFilter("taskId", "=", taskId);
		QFilter filter2 = new QFilter("type", "=", "participant");
		QFilter filter3 = new QFilter("delegateid", "!=", 0L);
		QFilter[] qFilters = {filter1, filter2, filter3};
		return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
	}
	
	/**
	 * 只要有一个任务被委托给对应用户就返回true
	 * @param taskIds
	 * @param userId
	 */
	public static boolean isContainDelegateTask(List<Long> taskIds, Long userId) {
		// Unlike the single-task overload, the delegated row must also belong to userId.
		QFilter filter1 = new QFilter("taskId", "in", taskIds);
		QFilter filter2 = new QFilter("type", "=", "participant");
		QFilter filter3 = new QFilter("userId", "=", userId);
		QFilter filter4 = new QFilter("delegateid", "!=", 0L);
		QFilter[] qFilters = {filter1, filter2, filter3, filter4};
		return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
	}
	
	/**
	 * 判断传入的流转id是否为需要处理的委托待办
	 * @param taskId
	 * @param userId
	 */
	public static boolean isDelegateTask(Long taskId, Long userId) {
		// An empty task or user id returns false without querying.
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
			return false;
		}

		// Uses the same filters as getDelegateTaskOwnerId, so both methods agree on what counts as
		// a delegated task.
		QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
		return QueryServiceHelper.exists("wf_hiparticipant", qFilters);
	}

	/**
	 * 如果传入的流转id是要处理的委托待办，则获取该待办的实际处理人id（委托人/被代理人id）
	 * @param taskId
	 * @param userId
	 */
	public static Long getDelegateTaskOwnerId(Long taskId, Long userId) {
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
			return null;
		}
		Long ownerId = null;
		// Delegated case: the owner id is read from the matching row. For example, task 10 and
		// user 5 with a delegated row whose ownerid is 3 gives 3. Non-delegated case: the user is
		// the owner, so task 10 and user 5 with no such row gives 5. If the row disappears between
		// the exists check and queryOne, the result is null.
		if (isDelegateTask(taskId, userId)) {
			QFilter[] qFilters = getDelegateTaskQFilters(taskId, userId);
			DynamicObject delegateIdentity = QueryServiceHelper.queryOne("wf_hiparticipant", "id,ownerid", qFilters);
			if (delegateIdentity != null) {
				ownerId = delegateIdentity.getLong("ownerid");
			}
		} else {
			ownerId = userId;
		}

		return ownerId;
	}

	/**
	 * The four conditions are task, participant type, user, and a non-zero delegate id. Together
	 * they identify a delegated assignment of this task to this user.
	 */
	private static QFilter[] getDelegateTaskQFilters(Long taskId, Long userId) {
		QFilter filter1 = new QFilter("taskId", "=", taskId);
		QFilter filter2 = new QFilter("type", "=", "participant");
		QFilter filter3 = new QFilter("userId", "=", userId);
		QFilter filter4 = new QFilter("delegateid", "!=", 0L);

		return new QFilter[] {filter1, filter2, filter3, filter4};
	}
	
	/**
	 * For ENTRUST the assignor comes first, then the trustee. For REPLACE the order is swapped.
	 * With assignor "A" and trustee "B" and the default patterns, ENTRUST gives "A 委托 B" and
	 * REPLACE gives "B 代 A". Any other showType, including null, returns an empty string.
	 */
	public static String getDelegateAssigneeName(String assignorName, String trusteeName, String showType) {
		String delegateAssigneeName = "";
		if (ENTRUST.equals(showType)) {
			// 委托：委托人 委托 受托人
			delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 委托 %2$s", "TaskDelegateUtil_0", "bos-wf-engine", new Object[0]), assignorName, trusteeName);
        } else if (REPLACE.equals(showType)) {
        	delegateAssigneeName = String.format(ResManager.loadKDString("%1$s 代 %2$s", "TaskDelegateUtil_1", "bos-wf-engine", new Object[0]), trusteeName, assignorName);
        }
		return delegateAssigneeName;
	}
	
	/**
	 * Joins the participant row to its delegation setting through fdelegateid, using the same
	 * conditions as getDelegateTaskQFilters. Returns the status of the first row, or null when
	 * there is no row or an id is empty.
	 */
	public static String getDelegateSettingStatusByTaskIdAndUserId(Long taskId, Long userId) {
		if (WfUtils.isEmpty(taskId) || WfUtils.isEmpty(userId)) {
			return null;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("select a.fstatus status from t_wf_delegatesetting a inner join t_wf_participant b on a.fid = b.fdelegateid ");
		sql.append("where b.ftaskid = ? and b.ftype = 'participant' and b.fuserid = ? and b.fdelegateid != 0 ");
		Object[] params = {taskId, userId};
		// try-with-resources closes the DataSet even when the mapping throws.
		try (DataSet ds = DB.queryDataSet("TaskDelegateUtil.getDelegateSettingStatusByTaskIdAndUserId", DBRoute.workflow, sql.toString(), params)) {
			DynamicObjectCollection dynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
			if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty()) {
				return null;
			}
			DynamicObject dynamicObject = dynamicObjectCollection.get(0);
			return dynamicObject.getString("status");
		} 
	}

	/**
	 * 正在生效的改委托规则中是否存在相同的委托规则
	 * 
	 * @param delegateId
	 */
	public static boolean existSameDelegateSetting(Long delegateId) {
		WorkflowService wfService = WfUtils.getWfService();
		DelegateSettingEntity delegate = (DelegateSettingEntity)wfService.getRepositoryService().findEntityById(delegateId, "wf_delegatesetting");
		// An id with no stored setting returns false without loading the enabled settings.
		if (delegate != null) {
			List<DelegateSettingEntity> enableDelegates = wfService.getManagementService().getEnableDelegateSettingEntities(delegateId);
			for (DelegateSettingEntity enableDelegate : enableDelegates) {
				if (delegateSettingEquals(delegate, enableDelegate)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Scope, bill id and rule are normalised from empty to "", and process definition id to 0L, so
	 * an absent value matches an absent value. Assignor, trustee, start and end times and the
	 * three flags are compared with equals on the first argument. Those must therefore be non-null
	 * on delegate; a null on enableDelegate just yields false.
	 */
	private static boolean delegateSettingEquals(DelegateSettingEntity delegate, DelegateSettingEntity enableDelegate) {
		Long assignorId = delegate.getAssignorId();
		Long enableAssignorId = enableDelegate.getAssignorId();
		Long trusteeId = delegate.getTrusteeId();
		Long enableTrusteeId = enableDelegate.getTrusteeId();
		String scop = delegate.getScope();
		if (WfUtils.isEmpty(scop)) {
			scop = "";
		}
		String enableScope = enableDelegate.getScope();
		if (WfUtils.isEmpty(enableScope)) {
			enableScope = "";
		}
		String entraBillId = delegate.getEntraBillId();
		if (WfUtils.isEmpty(entraBillId)) {
			entraBillId = "";
		}
		String enableEntraBillId = enableDelegate.getEntraBillId();
		if (WfUtils.isEmpty(enableEntraBillId)) {
			enableEntraBillId = "";
		}
		
		Long procDefId = delegate.getProcessDefinitionId();
		if (WfUtils.isEmpty(procDefId)) {
			procDefId = 0L;
		}
		Long enableProcDefId = enableDelegate.getProcessDefinitionId();
		if (WfUtils.isEmpty(enableProcDefId)) {
			enableProcDefId = 0L;
		}
		String delegateRule = delegate.getDelegateRule();
		if (WfUtils.isEmpty(delegateRule)) {
			delegateRule = "";
		}
		String enableDelegateRule = enableDelegate.getDelegateRule();
		if (WfUtils.isEmpty(enableDelegateRule)) {
			enableDelegateRule = "";
		}
		Date startTime = delegate.getStartTime();
		Date enableStartTime = enableDelegate.getStartTime();
		Date endTime = delegate.getEndTime();
		Date enableEndTime = enableDelegate.getEndTime();
		Boolean isSendMsgToAssignor = delegate.isSendMsgToAssignor();
		Boolean enableSendMsgToAssignor = enableDelegate.isSendMsgToAssignor();
		Boolean isReceiveTodoTask = delegate.isReceiveTodoTask();
		Boolean enableReceiveTodoTask = enableDelegate.isReceiveTodoTask();
		Boolean isDelegateTodo = delegate.isDelegateTodo();
		Boolean enableDelegateTodo = enableDelegate.isDelegateTodo();
		return assignorId.equals(enableAssignorId) && trusteeId.equals(enableTrusteeId)
				&& scop.equals(enableScope) && entraBillId.equals(enableEntraBillId) && procDefId.equals(enableProcDefId)
				&& delegateRule.equals(enableDelegateRule) && startTime.equals(enableStartTime)
				&& endTime.equals(enableEndTime) && isSendMsgToAssignor.equals(enableSendMsgToAssignor)
				&& isReceiveTodoTask.equals(enableReceiveTodoTask) && isDelegateTodo.equals(enableDelegateTodo);
	}
	
	/**
	 * 恢复任务的委托
	 * @param commandContext
	 * @param taskId
	 * @param fireEvent 是否触发委托恢复/委托事件
	 * @param scene
	 */
	@SuppressWarnings("unchecked")
	public static void recoverTaskDelegate(CommandContext commandContext, Long taskId, Boolean fireEvent, String scene) {
		// An unknown task id is a silent no-op.
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		if (task == null) {
			return;
		}
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
		FlowElement flowElement = null;
		if (bpmnModel != null) {
			flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
		}
		// 如果实例数据对应的模型已经删除，或者是第一节点，则不需要再设置委托
		if (flowElement == null || BpmnModelUtil.isFirstNodeByModel((FlowNode)flowElement)) {
			return;
		}
		List<Long> nodeParticipantIds = new ArrayList<>();
		// For this node type, participants come from the parent task's "teamMembers" variable,
		// read as a comma-separated string. With no parent or no variable, the list stays empty
		// but delegation still runs.
		if ("YunzhijiaTask".equalsIgnoreCase(flowElement.getType())) {
			// 云之家节点从父任务的团队成员变量取参与人
			TaskEntity parentTask = task.getParentTaskInstance();
			if (parentTask != null) {
				Object teamMemberIdsObj = parentTask.getVariable("teamMembers");
				if (teamMemberIdsObj != null) {
					nodeParticipantIds = (List<Long>)WfUtils.stringToCollection((String)teamMemberIdsObj, ",");
				}
			}
		} else {
			List<IdentityLinkEntity> identityLinks = task.getIdentityLinks();
			// For other node types, a task with no identity links stops here, before any
			// delegation or event.
			if (identityLinks == null || identityLinks.isEmpty()) {
				return;
			}
			for (IdentityLinkEntity identityLink : identityLinks) {
				nodeParticipantIds.add(identityLink.getUserId());
			}
		}
		List<Long> autoCoordinatorIds = new ArrayList<>();
		// Auto-coordinators are computed only for UserTask elements; other elements pass an empty
		// list.
		if (flowElement instanceof UserTask) {
			autoCoordinatorIds = TaskBehaviorUtil.calcAutoCoordinatorIds(commandContext, task.getExecution(), task, (UserTask)flowElement);
		}
		TaskBehaviorUtil.taskDelegate(task, nodeParticipantIds, autoCoordinatorIds);
		// fireEvent is unboxed here, so it must not be null.
		if (fireEvent) {
			List<IdentityLinkEntity> delegateIdentitys = new ArrayList<>();
			// Links are re-read after taskDelegate so the events describe the delegation just
			// applied. Only links with both an owner and a delegate id are reported.
			List<IdentityLinkEntity> identityLinksAfterRecover = task.getIdentityLinks();
			for (IdentityLinkEntity identityLinkEntity : identityLinksAfterRecover) {
				Long ownerId = identityLinkEntity.getOwnerId();
				Long delegateId = identityLinkEntity.getDelegateId();
				if (WfUtils.isNotEmpty(ownerId) && WfUtils.isNotEmpty(delegateId)) {
					delegateIdentitys.add(identityLinkEntity);
				}
			}
			TaskDelegateUtil.dispatchTaskDelegateListener(task, delegateIdentitys, scene);
		}
	}
	
	/**
	 * Differs from dispatchTaskDelegateListener only in passing params, which are copied onto
	 * every event property.
	 */
	public static void dispatchTaskDelegateResumeListener(TaskEntity taskEntity, List<IdentityLinkEntity> delegateIdentitys, String scene, Map<String, Object> params) {
		TaskDelegateUtil.dispatchListener(taskEntity, delegateIdentitys, scene, params);
	}
	
	public static void dispatchTaskDelegateListener(TaskEntity taskEntity, List<IdentityLinkEntity> delegateIdentitys, String scene) {
		TaskDelegateUtil.dispatchListener(taskEntity, delegateIdentitys, scene, null);
	}
	
	private static void dispatchListener(TaskEntity taskEntity, List<IdentityLinkEntity> delegateIdentitys, String scene, Map<String, Object> params) {
		// The scene "task complete", in any letter case, suppresses delegate events entirely.
		if ("task complete".equalsIgnoreCase(scene)) {
			return;
		}
		String triggerScene = WfUtils.isNotEmpty(scene) ? scene : "transferTask";
		// Builds one property set per identity link: the owner becomes the assignor and the link's
		// user becomes the trustee. This happens even when the dispatcher turns out to be
		// disabled.
		List<DelegateTaskEventProperties> eventProerpties = new ArrayList<>(delegateIdentitys.size());
		for (IdentityLinkEntity identityLinkEntity : delegateIdentitys) {
			DelegateTaskEventProperties delegateTaskEventProperties = new DelegateTaskEventProperties();
			delegateTaskEventProperties.setAssignorId(identityLinkEntity.getOwnerId());
			delegateTaskEventProperties.setTrusteeId(identityLinkEntity.getUserId());
			delegateTaskEventProperties.setDelegateId(identityLinkEntity.getDelegateId());
			delegateTaskEventProperties.setParams(params);
			eventProerpties.add(delegateTaskEventProperties);
		}
		if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
			// Exactly "recoverTask" or "recoverTransferTask" (case-sensitive) gives TASK_DELEGATE.
			// Every other scene, including the default "transferTask", gives TASK_DELEGATERESUME.
			ActivitiEventType type = ActivitiEventType.TASK_DELEGATERESUME;// 默认委托恢复事件
			if ("recoverTask".equals(triggerScene) || "recoverTransferTask".equals(triggerScene)) {
				type = ActivitiEventType.TASK_DELEGATE;
			}
			Context.getProcessEngineConfiguration().getEventDispatcher()
					.dispatchEvent(ActivitiEventBuilder.createDelegateTaskEvent(type, taskEntity,	eventProerpties, triggerScene));
		}
	}

}
