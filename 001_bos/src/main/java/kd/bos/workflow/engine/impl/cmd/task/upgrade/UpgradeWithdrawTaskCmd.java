/*
 * Withdraws a finished workflow step. It either takes back the whole process instance or rolls the
 * process back to a completed task and recreates that task. execute picks a mode from the business
 * key, execution id or historic task id given, checks the process, and tries deleteProcess first.
 * When the pending records do not lead straight back to the start, it falls back to
 * withdrawByHitaskId, which deletes the nodes reached after the task and rolls back fork/join
 * counters. Fields such as proInstId, proInst, process, hitaskId, operationLog and the
 * strong-control lists are shared between these methods and never reset.
 */
package kd.bos.workflow.engine.impl.cmd.task.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.GetNotWithdrawProcInstIdByBusKeyCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Command run inside an engine command context; a call-activity withdraw runs a second instance of
 * this class on the child process through the private calledByParent constructor.
 */
public class UpgradeWithdrawTaskCmd implements Command<Void> {

	/**
	 * Snapshots of HiUserActInst rows taken by deleteProcess before it rewrites them for the
	 * strong-control case. Each map holds id, lastNodeActinstId, lastUserNodeActId and pathjson,
	 * and withdrawByHitaskId writes them back just before it returns.
	 */
	private List<Map<String, Object>> restoredMapList = new ArrayList<>();

	/**
	 * Rows deleteProcess rewrote so that their last node is the first task on their path. When
	 * this list is non-empty, withdrawByHitaskId checks and removes these rows instead of querying
	 * rows by lastNodeActInstId.
	 */
	private List<HiUserActInstEntity> strongControlHiUserActInstEntityList = new ArrayList<>();

	protected static Log logger = LogFactory.getLog(UpgradeWithdrawTaskCmd.class);

	/**
	 * Exactly which of executionId, hitaskId and businesskey is set decides the branch taken in
	 * execute; businesskey is checked first, then executionId, then hitaskId.
	 */
	private Long executionId;
	/**
	 * Historic task id of the task to recover; in business-key mode it starts null and is only
	 * filled by deleteProcess through getHitaskId.
	 */
	private Long hitaskId;
	private String businesskey;
	/**
	 * Passed to withdraw listeners and to the process-level exception event; when empty, an
	 * abandon uses the shorter "forced withdraw" cause.
	 */
	protected String operationName;
	/**
	 * Defaults to the current request user in execute and goes into the event payload; the
	 * operation log uses the request user instead.
	 */
	private Long userId;
	private HistoricActivityInstanceEntityManager hisActivityManager;
	private HiUserActInstEntityManager hiUserMgr;
	private ExecutionEntityManager executionMgr;
	/**
	 * Runtime root execution of the process instance, loaded lazily; fork/join counters and
	 * process-scoped variables are read and written on it.
	 */
	private ExecutionEntity proInst;
	/**
	 * Reassigned by several steps (execute, withdrawByHitaskId, deleteProcess), so later steps
	 * always see the instance resolved last.
	 */
	private Long proInstId;
	/**
	 * Process model of the instance, used for fork/join models, boundary lookups and flow
	 * elements; loaded in withdrawByHitaskId or, for an abandon, in deleteProcess.
	 */
	private Process process;
	/**
	 * Text of the operation log built up across the run and written through WfUtils.addLog.
	 */
	private StringBuilder operationLog = new StringBuilder();
	/**
	 * True only for the nested command created by withdrawSubProcess; it skips the sub-process
	 * validation and the business cache cleanup, and reads the withdraw-in-auditing flag from the
	 * parent process.
	 */
	private boolean calledByParentProcess;

	/**
	 * Resource key shared by three "follow-up node already handled" messages.
	 */
	private static final String UPGRADEWITHDRAWTASKCMD_7 = "UpgradeWithdrawTaskCmd_7";
	/**
	 * Substring looked for in lastUserNodeActId to tell that a row's last user node is the process
	 * start signal.
	 */
	private static final String STARTSIGNAL = "StartSignal";

	/**
	 * Payload of the TASK_WITHDRAE_EVENT event, serialized to JSON when the event is triggered;
	 * each mode fills its own keys.
	 */
	private Map<String, Object> eventMap = new HashMap<>();

	/**
	 * Task-based or execution-based withdraw; userId is filled from the request context in
	 * execute.
	 */
	public UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId) {
		this.executionId = executionId;
		this.hitaskId = hitaskId;
	}

	/**
	 * Same as the two-id constructor but with an explicit user for the event payload.
	 */
	public UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId, Long userId) {
		this.userId = userId;
		this.executionId = executionId;
		this.hitaskId = hitaskId;
	}

	/**
	 * Withdraw by business key, as done from a bill operation; hitaskId stays null here until
	 * deleteProcess may set it.
	 */
	public UpgradeWithdrawTaskCmd(String businessKey, String operationName) {
		this.businesskey = businessKey;
		this.operationName = operationName;
	}

	/**
	 * Used only by withdrawSubProcess for the child process instance; the flag changes validation
	 * and cleanup in deleteProcess and validateTaskCanwithdraw.
	 */
	private UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId, boolean calledByParent) {
		this.executionId = executionId;
		this.hitaskId = hitaskId;
		this.calledByParentProcess = calledByParent;
	}
	
    @Override
	public Void execute(CommandContext commandContext) {
		// The managers are cached in fields because the helper methods use them without taking the
		// context.
		hisActivityManager = commandContext.getHistoricActivityInstanceEntityManager();
		hiUserMgr = commandContext.getHiUserActInstEntityManager();
		executionMgr = commandContext.getExecutionEntityManager();
		if (WfUtils.isEmpty(userId)) {
			userId = RequestContext.get().getCurrUserId();
		}

		// Business-key mode. Each unfinished process on the key is examined, and the withdraw only
		// goes on when at least one of them is not a business flow.
		if (WfUtils.isNotEmpty(businesskey)) {
			List<HistoricProcessInstanceEntity> hiProcisnts = commandContext.getHistoricProcessInstanceEntityManager()
					.findNotEndProcessesByBusinesskey(businesskey);

			// Starts true, so an empty list of unfinished processes also ends the command here
			// with nothing done.
			boolean isBizFlow = true;
			for (HistoricProcessInstanceEntity hpi : hiProcisnts) {
				isBizFlow = hpi.getProcessType().equals(ProcessType.BizFlow.name());
				if (!isBizFlow) {
					break;
				}
			}
			if (isBizFlow) {
				logger.info("all procinst is bizFlow, can withdraw.");
				return null;
			}

			// With no HiUserActInst rows for the key there is nothing for this command to trace,
			// so the whole withdraw is handed to WithdrawTaskCmd through the engine executor and
			// this command stops.
			QFilter hiUserFilter = new QFilter("businesskey", "=", businesskey);
			List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] { hiUserFilter });
			if (allHiUsers == null || allHiUsers.isEmpty()) { 
				Context.getProcessEngineConfiguration().getCommandExecutor().execute(new WithdrawTaskCmd(businesskey, operationName));
				return null;
			}

			// The list is known to be non-empty here, since an empty one returned above; bill data
			// comes from the first process found.
			eventMap.put("billNo", hiProcisnts.get(0).getBillNo());
			eventMap.put("entityNum", hiProcisnts.get(0).getEntitynumber());
			eventMap.put("withdrawType", "withdrawByBusinessId");
			eventMap.put("busKey", this.businesskey);
			eventMap.put("userId", userId);

			// validateTaskCanwithdraw throws KDException when the process is running, retrying,
			// suspended, missing or ended.
			if (!validateTaskCanwithdraw(null, commandContext)) {
				return null;
			}

			// deleteProcess returns true when the whole instance was deleted or abandoned. On
			// false, a per-task withdraw needs a task id, which in this mode exists only if
			// deleteProcess found one in the strong-control case.
			if (!deleteProcess(commandContext, businesskey)) {
				if (!WfUtils.isNotEmpty(hitaskId)) {
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("后续任务已处理，不允许撤回。", "UpgradeWithdrawTaskCmd_3",
									"bos-wf-engine"));
				}
				// A true result means the task path delegated or removed the whole process, so the
				// delegate recovery below is skipped.
				if(withdrawByHitaskId(commandContext)){
					return null;
				}
			} else {
				// The withdraw event is fired here only after the whole-process path succeeded;
				// the per-task path fires its own.
				new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
						.execute(commandContext);
			}
		} else if (WfUtils.isNotEmpty(executionId)) {

			// Execution mode: the process instance comes from the given execution, and the checks
			// below refuse business flows and ended processes.
			this.proInstId = executionMgr.findById(executionId).getProcessInstanceId();
			HistoricProcessInstance h = commandContext.getHistoricProcessInstanceEntityManager()
					.findById(proInstId);

			HistoricProcessInstanceEntity entity = (HistoricProcessInstanceEntity)h;

			if (h == null) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("找不到对应流程", "UpgradeWithdrawTaskCmd_1", "bos-wf-engine"));
			}

			String workFlowType = ViewFlowchartUtil.getWorkFlowType(proInstId);
			if (ProcessType.BizFlow.name().equals(workFlowType)) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("业务流不支持撤回。",
						"UpgradeWithdrawTaskCmd_128", "bos-wf-engine"));
			}

			if (h.getEndTime() != null) {
				throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
			}

			QFilter hiUserFilter = new QFilter("proInstId", "=", proInstId);
			List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] { hiUserFilter });
			if (allHiUsers == null || allHiUsers.isEmpty()) { 
				// Same delegation as in business-key mode when the instance has no HiUserActInst
				// rows.
				Context.getProcessEngineConfiguration().getCommandExecutor().execute(new WithdrawTaskCmd(hitaskId, executionId));
				return null;
			}

			if (!validateTaskCanwithdraw(null, commandContext)) {
				return null;
			}

			// businesskey is null in this mode, so deleteProcess works from proInstId set above.
			if (!deleteProcess(commandContext, businesskey)) {
				if (!WfUtils.isNotEmpty(hitaskId)) {
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("后续任务已处理，不允许撤回。", "UpgradeWithdrawTaskCmd_3",
									"bos-wf-engine"));
				}

				if(withdrawByHitaskId(commandContext)){
					return null;
				}
			} else {

				// Event data is taken from the historic process instance loaded at the start of
				// this branch.
				eventMap.put("billNo", entity.getBillNo());
				eventMap.put("entityNum", entity.getEntitynumber());
				eventMap.put("busKey", entity.getBusinessKey());
				eventMap.put("withdrawType", "withdrawByProcessInstanceId");
				eventMap.put("processInstanceId", proInstId);
				eventMap.put("userId", userId);
				new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
						.execute(commandContext);
			}
		} else if (WfUtils.isNotEmpty(hitaskId)) {
			// Task mode: business flows are refused only when the historic task is found; a
			// missing task goes on to withdrawByHitaskId, which returns false when no activity
			// record exists.
			HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager()
					.findById(hitaskId);

			if (hitask != null) {
				String workFlowType = ViewFlowchartUtil.getWorkFlowType(hitask.getProcessInstanceId());
				if (ProcessType.BizFlow.name().equals(workFlowType)) {
					throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("业务流不支持撤回。",
							"UpgradeWithdrawTaskCmd_128", "bos-wf-engine"));
				}
			}

			// A task marked with dynType rejectToForkInner cannot be withdrawn.
			HistoricVariableInstanceEntity dynType = commandContext.getHistoricVariableInstanceEntityManager()
					.findHistoricVariableInstancesByTaskIdAndVarName(hitaskId, "dynType");
			if ((dynType != null) && "rejectToForkInner".equals(dynType.getValue())) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("驳回到分支内部，不允许撤回。", "UpgradeWithdrawTaskCmd_129", "bos-wf-engine"));
			}
			if(withdrawByHitaskId(commandContext)){
				return null;
			}
		} 

		// Runs after any path that did not return early, with hitaskId as it stands, which after a
		// whole-process withdraw may still be unset.
		if (TaskHelper.isComposedTask(hitaskId)) {
			TaskHelper.clearIdentityCompositeTaskId(hitaskId);
		}

		// Restores delegations that the completed task had ended, then recovers the task's own
		// delegate setting.
		new ResumeDelegateTasksCmd(hitaskId).execute(commandContext);
		
		TaskDelegateUtil.recoverTaskDelegate(commandContext,hitaskId,Boolean.TRUE,"recoverTask");
		return null;
	}

	/**
	 * 根据任务id撤回
	 */
	private boolean withdrawByHitaskId(CommandContext commandContext){
		// The four collections gather what the later steps remove: activity ids to skip when
		// reopening join records, tasks whose history and task variables are deleted at the end,
		// executions deleted unless still referenced, and child executions by id string.
		Set<Long> deleteActInstIds = new HashSet<>();
		Set<Long> allTaskIds = new HashSet<>();
		Set<Long> allExecutionIds = new HashSet<>();
		List<HistoricActivityInstanceEntity> hiTaskInstEntitys = new ArrayList<>();
		Map<String, ExecutionEntity> idMapExecutions = new HashMap<>();

		// No activity record for the task means nothing to roll back; false lets execute go on to
		// delegate recovery.
		HistoricActivityInstanceEntity hiTaskInst = hisActivityManager.findActivityByTaskId(hitaskId);
		if (hiTaskInst == null) {
			return false;
		}
		operationLog.append(ResManager.loadKDString("任务【", "UpgradeWithdrawTaskCmd_23", "bos-wf-engine"))
				.append(hiTaskInst.getActivityName())
				.append(ResManager.loadKDString("】撤回，", "UpgradeWithdrawTaskCmd_24", "bos-wf-engine"));

		// Later steps query by proInstId, so it is taken from the task's own record before any of
		// them runs.
		proInstId = hiTaskInst.getProcessInstanceId();

		// The result is not used here; only the exceptions thrown for a running, suspended or
		// ended process matter at this point.
		validateTaskCanwithdraw(null, commandContext);
		
		// Joint-review (YunzhijiaTask) nodes are refused outright.
		if ("YunzhijiaTask".equals(hiTaskInst.getActivityType())) {
			throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("会审节点不能撤回。",
					"UpgradeWithdrawTaskCmd_4", "bos-wf-engine"));
		}

		// 强管控模式下，第一个用户任务节点不能撤回
		TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
		// Applies only when a runtime task with this id still exists; the node's place in the
		// model is checked, and the first node refuses.
		if (WfConfigurationUtil.isSupportStrongControl() && taskEntityManager != null
				&& taskEntityManager.findById(hitaskId) != null) {
			TaskEntity taskEntity = taskEntityManager.findById(hitaskId);
			String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(taskEntity.getProcessDefinitionId(), null,
					taskEntity.getProcessInstanceId());
			FlowElement curFlowElement = bpmnModel.getFlowElement(taskDefinitionKey);
			if (BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement)) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("人工节点不能撤回。", "UpgradeWithdrawTaskCmd_30", "bos-wf-engine"));
			}
		}

		// A task at a join node stands for every arrival with the same joinFlag, so all those
		// activity records are rolled back together.
		if (WfUtils.isEmpty(hiTaskInst.getJoinFlag())) {
			hiTaskInstEntitys.add(hiTaskInst);
		} else {
			QFilter filter = new QFilter("joinFlag", "=", hiTaskInst.getJoinFlag());
			QFilter profilter = new QFilter("processInstanceId", "=", proInstId);
			hiTaskInstEntitys = hisActivityManager.findByQueryFilters(new QFilter[] { filter, profilter });
		}
		proInstId = hiTaskInstEntitys.get(0).getProcessInstanceId();

		// Same fallback as in execute: without HiUserActInst rows the older WithdrawTaskCmd does
		// the whole job.
		QFilter hiUserFilter = new QFilter("proInstId", "=", proInstId);
		List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] { hiUserFilter });
		if (allHiUsers == null || allHiUsers.isEmpty()) { 
			Context.getProcessEngineConfiguration().getCommandExecutor()
					.execute(new WithdrawTaskCmd(hitaskId, this.executionId));
			return true;
		}

		// The event's userId here is the task's assignee, while execute puts the requesting user.
		eventMap.put("withdrawType", "withdrawByTaskId");
		eventMap.put("hisTaskId", hitaskId);
		eventMap.put("busKey", hiTaskInst.getBusinessKey());
		eventMap.put("entityNum", hiTaskInst.getEntityNumber());
		eventMap.put("billNo", hiTaskInst.getBillNo());
		eventMap.put("userId", hiTaskInst.getAssignee());
		new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), SerializationUtils.toJsonString(eventMap))
		.execute(commandContext);

		// Passing null keeps deleteProcess on proInstId; true means the whole instance was removed
		// and nothing is left to recover.
		if (deleteProcess(commandContext, null)) {
			return true;
		}
		proInst = executionMgr.findById(proInstId);
		// Tasks listed in the process variable canNotWithdrawTasks, which are set by split
		// strategies, are refused.
		if (WfUtils.isNotEmptyString(proInst.getVariableLocal("canNotWithdrawTasks"))
				&& ((String) proInst.getVariableLocal("canNotWithdrawTasks")).contains(String.valueOf(hitaskId))) {
			throw new KDException(WFErrorCode.canNotWithdraw(),
					ResManager.loadKDString("拆分策略为驳回走全部与跳转不支持撤回。",
							"UpgradeWithdrawTaskCmd_5", "bos-wf-engine"));
		}
		process = ProcessDefinitionUtil.getProcess(hiTaskInstEntitys.get(0).getProcessDefinitionId(), proInstId);

		// Second validation, now against the resolved instance; a false result ends the task path.
		if (!validateTaskCanwithdraw(proInstId, commandContext)) {
			return true;
		}

		List<Long> hiTaskActInstIds = new ArrayList<>(hiTaskInstEntitys.size() * 2);
		for (HistoricActivityInstanceEntity i : hiTaskInstEntitys) {
			hiTaskActInstIds.add(i.getId());
		}

		// ------ check start
		QFilter proInstFilter = new QFilter("proInstId", "=", proInstId);

		List<HiUserActInstEntity> hiUserInsts = new ArrayList<>();
		// Pending rows whose last node instance is one of the task's records are exactly the nodes
		// reached after the task.
		QFilter actInstId = new QFilter("lastNodeActInstId", "in", hiTaskActInstIds);

		// In the strong-control case the rows rewritten by deleteProcess are checked instead of a
		// fresh query.
		if (strongControlHiUserActInstEntityList != null && !strongControlHiUserActInstEntityList.isEmpty()) {
			hiUserInsts.addAll(strongControlHiUserActInstEntityList);
		} else {
			hiUserInsts = hiUserMgr.findByQueryFilters(new QFilter[] { proInstFilter, actInstId }
			);
		}
		if (hiUserInsts != null && hiUserInsts.size() > 0) {
			// The forkJumpOrReject check looks only at the first row; jump is refused on any row.
			if ("forkJumpOrReject".equals(hiUserInsts.get(0).getEndType())) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager
						.loadKDString("其他分支已经跳转或驳回到拆分或拆分之前节点，当前分支不能撤回！", "UpgradeWithdrawTaskCmd_20", "bos-wf-engine"));
			}
			for (HiUserActInstEntity h : hiUserInsts) {
				if ("jump".equals(h.getEndType())) {
					throw new KDException(WFErrorCode.canNotWithdraw(),
							String.format(
									ResManager.loadKDString("%1$s的后续节点已经被处理。", UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine"),
									h.getLastNodeName().getLocaleValue()));
				}
			}
		}

		// 同一节点存在更深循环层次的实例时，说明后续已经被处理
		List<HistoricActivityInstanceEntity> acts = hisActivityManager.findByActivityId(proInstId,
				hiTaskInst.getActivityId());
		// deepestCycle ends up as the deepest cycle depth among other instances of this node. Cycle
		// strings are split on '_'. Example: the task's "1_2" has depth 2, another instance's "1_2_1" has
		// depth 3, so 3 > 2 and the withdraw is refused.
		int deepestCycle = 0;
		for (HistoricActivityInstanceEntity hi : acts) {
			if (!hi.getId().equals(hiTaskInst.getId())) {
				int tmp = hi.getCycle().split("\\_").length;
				if (deepestCycle < tmp) {
					deepestCycle = tmp;
				}
			}
		}
		if (deepestCycle > hiTaskInst.getCycle().split("\\_").length) {
			throw new KDException(WFErrorCode.canNotWithdraw(),
					ResManager.loadKDString("后续节点已经被处理！", UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine"));
		}
		// No pending row reached from the task means the flow has moved past it or into a boundary
		// branch.
		if (hiUserInsts.isEmpty()) {
			throw new KDException(WFErrorCode.canNotWithdraw(),
					ResManager.loadKDString("该节点不能撤回（后续已经被处理或流程已经进入边界）。", "UpgradeWithdrawTaskCmd_6",
							"bos-wf-engine"));
		}

		// autoNodes gathers the path entries of automatic nodes passed between the task and the
		// current nodes. The two maps count, per joinFlag, the arrivals to take back and keep the
		// first execution that entered each join.
		List<PathJson> autoNodes = new ArrayList<>();
		Map<String, Integer> curNodesDeleteNoOfArrived = new HashMap<>();
		Map<String, Long> curNodesJoinNodeExecutionIds = new HashMap<>();

		// actInstIds holds the current node records to delete. ownArrivals maps a record the join
		// took over to the record its own branch execution points at.
		Set<Long> actInstIds = new HashSet<>();
		Map<Long, Long> ownArrivals = new HashMap<>();
		Set<Long> deleteHiUserActInstIds = new HashSet<>(hiUserInsts.size() * 5);
		// Every node id touched by the pending rows and their paths, later checked for crossing
		// boundary events.
		Set<String> currentAutoAndHisActId = new HashSet<>(hiUserInsts.size() * 5 + 50);

		boolean currentIsCallActivity = false;
		for (HiUserActInstEntity h : hiUserInsts) {
			currentAutoAndHisActId.add(h.getCurrentActId());
			currentAutoAndHisActId.add(h.getLastUserNodeActId());
			// A row that has already ended means its following node was handled, so the withdraw
			// is refused.
			if (h.getEndTime() != null) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						String.format(
								ResManager.loadKDString("%1$s的后续节点已经被处理。", UPGRADEWITHDRAWTASKCMD_7, "bos-wf-engine"),
								h.getLastNodeName().getLocaleValue()));
			}

			if (h.getCurrentActId().contains("CallActivity")) {
				currentIsCallActivity = true;
			}

			if(h.getCurrentActId().contains("SSCApprove")) {
				//复合审批撤回
				judgeCanWithdraw(h);
			}

			deleteHiUserActInstIds.add(h.getId());
			// For a joint-review node, sibling records of the same node and process are read
			// directly. Only rows with the same parent task as the current record count; the first
			// ended one stops the scan and refuses, and unended ones are queued for removal.
			if (h.getCurrentActId().contains("YunzhijiaTask")) {
				// 为会审节点的时候，判断是否所有会审任务都没完成操作
				int approvaledCount = 0;
				HistoricActivityInstanceEntity tactInst = hisActivityManager.findById(h.getCurrentActinstId());

				String sql = "select " + "fid,ftaskid,fparentTaskid,fendtime " + "from t_wf_hiactinst where "
						+ "FPROCINSTID = ? and factid = ? ";
				Object[] params = { h.getProinstId(), h.getCurrentActId() };
				try (DataSet ds = DB.queryDataSet("withdraw.yzjtasked", DBRoute.workflow, sql, params);) {
					Iterator<Row> iter = ds.iterator();
					Row r;
					while (iter.hasNext()) {
						r = iter.next();
						if (r == null || r.get("fparentTaskid") == null || tactInst == null
								|| !r.get("fparentTaskid").equals(tactInst.getParentTaskId())) {
							continue;
						}
						if (r.get("fendtime") != null) {
							approvaledCount++;
							break;
						}
						actInstIds.add(r.getLong("fid"));
					}
				}

				if (approvaledCount > 0) {
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("会审节点已经审批！", "UpgradeWithdrawTaskCmd_8", "bos-wf-engine"));
				}
			}

			String joinFlag = h.getJoinFlag();
			// The arrival is counted only when the join has a first-entered execution and this
			// current record was not counted yet. Checking before the add below means two rows on
			// one record count as one: rows on records 10, 11 and 10 at join J give J a count of
			// 2.
			if (WfUtils.isNotEmpty(joinFlag)
					&& ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst) != null
					&& !actInstIds.contains(h.getCurrentActinstId())) {
				int deleteNoOfArrivedCount = ((curNodesDeleteNoOfArrived.get(joinFlag) == null) ? 1
						: (curNodesDeleteNoOfArrived.get(joinFlag) + 1));

				curNodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
				curNodesJoinNodeExecutionIds.putIfAbsent(joinFlag, (Long) ForkJoinUtils
						.getFirstEnterJoinExecution(joinFlag, proInst));
			}
			actInstIds.add(h.getCurrentActinstId());
			// a branch's arrival the join took into the execution going on: its own record at the join (its
			// execution's) is taken back, the join's record stays, without its task, for the other arrivals
			if (WfUtils.isNotEmpty(joinFlag) && !h.getExecutionId().equals(h.getCurrentExecutionId())) {
				ownArrivals.put(h.getCurrentActinstId(), executionMgr.findById(h.getExecutionId()).getCurrentActInstId());
			}

			String pathJson = h.getPathJson();

			// Path entries are decoded from JSON; every node id on them joins the boundary check
			// and every entry is rolled back later as an automatic node.
			if (WfUtils.isNotEmpty(pathJson)) {
				List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJson, PathJson.class);
				autoNodes.addAll(paths);
				for (PathJson pj : paths) {
					currentAutoAndHisActId.add(pj.getNodeId());
				}
			}
		}

		// If any call activity passed on the paths has already ended, its child process has
		// finished and the withdraw is refused.
		if (autoNodes != null && !autoNodes.isEmpty()) {
			Set<Long> callActivityActInstIdSet = new HashSet<>(autoNodes.size());
			for (PathJson autoNode : autoNodes) {
				if (autoNode.getNodeId() != null && autoNode.getNodeId().contains("CallActivity")) {
					callActivityActInstIdSet.add(autoNode.getActInstId());
				}
			}
			QFilter qFilter1 = new QFilter("id", "in", callActivityActInstIdSet);
			QFilter qFilter2 = new QFilter("endTime", "is not null", null);
			QFilter[] qFilters = { qFilter1, qFilter2 };
			if (hisActivityManager.exist(qFilters)) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("后续任务已处理，不允许撤回。", "UpgradeWithdrawTaskCmd_3",
								"bos-wf-engine"));
			}
		}

		// Child processes are withdrawn before the parent's records are deleted, because
		// withdrawSubProcess reads the active call-activity executions.
		if (currentIsCallActivity) {
			withdrawSubProcess(commandContext, this.proInstId);
		}

		Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
		// All touched nodes may sit under at most one boundary event; a second distinct event id
		// refuses. Nodes A and B under events E1 and E2 give a set of size 2 and throw.
		if (!boundaryNodes.isEmpty()) {
			Set<String> boundaryKey = new HashSet<>();
			for (String i : currentAutoAndHisActId) {
				String be = process.getBoundaryEventId(i);
				if (be != null) {
					boundaryKey.add(be);
				}
				if (boundaryKey.size() > 1) {
					throw new KDException(WFErrorCode.canNotWithdraw(),
							ResManager.loadKDString("不能跨边界撤回！", "UpgradeWithdrawTaskCmd_9", "bos-wf-engine"));
				}
			}

			// A process that has entered an error boundary branch cannot be withdrawn.
			if (WfUtils.isNotEmptyString(proInst.getVariableLocal("enterBoundaryErrorNodeId"))) {
				throw new KDException(WFErrorCode.canNotWithdraw(),
						ResManager.loadKDString("流程已经进入异常分支不能撤回。", "UpgradeWithdrawTaskCmd_10", "bos-wf-engine"));
			}

		}

		// ------ check end
		Set<Long> flowActInstIds = new HashSet<>();
		// flowActInstIds collects the sourceElementId of each removed record; those flow records
		// are deleted too and matched against dynamic resources later.
		List<HistoricActivityInstanceEntity> actInsts = new ArrayList<>();
		if (!actInstIds.isEmpty()) {

			// For each joinFlag, the removed record whose execution was the join's first-entered
			// execution; its presence makes updateFlagAndFirstExecution elect another first
			// execution.
			Map<String,Long> needVoteFirstExecutionActInstIds = new HashMap<>();
			QFilter f = new QFilter("processInstanceId", "=", proInstId);
			QFilter ff = new QFilter("id", "in", actInstIds);
			QFilter endf = new QFilter("endTime", "is null", null);

			// Only current records still open are handled; ended ones were already refused above.
			actInsts = hisActivityManager.findByQueryFilters(new QFilter[] { f, ff, endf });

			List<ExecutionEntity> currentExecutions =
					executionMgr.findChildExecutionsByProcessInstanceId(proInstId);
			for (ExecutionEntity e : currentExecutions) {
				idMapExecutions.put(String.valueOf(e.getId()), e);
			}

			if (currentExecutions != null && !currentExecutions.isEmpty()) {
				operationLog.append(ResManager.loadKDString("单据【", "UpgradeWithdrawTaskCmd_78", "bos-wf-engine"))
						.append(currentExecutions.get(0).getBillNo()).append("】");
			}

			operationLog.append(
					ResManager.loadKDString("当前节点：", "UpgradeWithdrawTaskCmd_30", "bos-wf-engine"));

			// If the task sits inside a fork, the joinFlag is built as fork$cycle$join, e.g. fork
			// F entered in cycle 2 with join J gives F$2$J. The first execution that entered that
			// join is kept alive below rather than deleted.
			NodeForkJoinModel hm = process.getForkJoinModels().get(hiTaskInst.getActivityId());
			Long joinExecution = null;
			if (hm != null && WfUtils.isNotEmpty(hm.getLatestForkNode())) {
				int cycle = ForkJoinUtils.getEnterForkCycle(hm.getLatestForkNode(), proInst);
				String joinFlag =
						hm.getLatestForkNode() + "$" + cycle + "$" + hm.getLatestJoinNode();
				joinExecution = (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst);
			}

			int size = actInsts.size();
			HistoricActivityInstanceEntity actInst = null;

			for (int i = 0; i < size; i++) {
				actInst = actInsts.get(i);
				// For an arrival the join took over, the branch's own record is the one deleted,
				// and the join's record stays.
				HistoricActivityInstanceEntity taken = ownArrivals.containsKey(actInst.getId())
						? hisActivityManager.findById(ownArrivals.get(actInst.getId())) : actInst;

				// The "name，" substring test keeps a node name from being logged twice.
				if (!operationLog.toString().contains(actInst.getActivityName() + "，")) {
					operationLog.append(actInst.getActivityName()).append('，');
				}

				if(WfUtils.isNotEmpty(actInst.getJoinFlag())
				&& actInst.getExecutionId().equals(ForkJoinUtils.getFirstEnterJoinExecution(actInst.getJoinFlag(),proInst))){
						needVoteFirstExecutionActInstIds.put(actInst.getJoinFlag(),actInst.getId());
				}

				allExecutionIds.add(actInst.getExecutionId());

				if (WfUtils.isNotEmpty(actInst.getTaskId())) {
					allTaskIds.add(actInst.getTaskId());
				}

				deleteActInstIds.add(taken.getId());
				flowActInstIds.add(taken.getSourceElementId());

				if (WfUtils.isNotEmpty(actInst.getTaskId())) {
					allTaskIds.add(actInst.getTaskId());

					TaskEntity task = commandContext.getTaskEntityManager()
							.findById(actInst.getTaskId());
					// The execution drops its current task before the task is deleted, so it no
					// longer points at the removed task.
					if(task != null) {
						task.getExecution().setCurrentTask(null) ;
						executionMgr.update(task.getExecution());
					}

			        // Frozen tasks and user tasks reached by a reject are refused; these checks
			        // run after the execution update above.
			        if (task != null && "freeze".equals(task.getHandleState())) {
			            throw new KDException(WFErrorCode.canNotWithdraw(),
			                    ResManager.loadKDString("冻结任务不能撤回！", "UpgradeWithdrawTaskCmd_11", "bos-wf-engine"));
			          }

			          if ((task != null) && ("UserTask".equals(task.getCategory())) && ("dismissed".equals(task.getHandleState()))) {
			            throw new KDException(WFErrorCode.canNotWithdraw(),
			                    ResManager.loadKDString("驳回到人工节点后不能撤回。", "UpgradeWithdrawTaskCmd_113", "bos-wf-engine"));
			          }

					// Removes the boundary-event child executions of the current node, except
					// those of cancel events.
					if (task != null) {
						cleanupExecutions(process.getFlowElement(actInst.getActivityId()),
								idMapExecutions.get(String.valueOf(task.getExecutionId())), commandContext);
					}

					// Removes the to-do entries of the task's users and sends them a withdraw
					// message.
					deleteToDoMsg(commandContext, task);

					// Joint review: every member task shares a parent task. Deleting the parent
					// task, every member record under it and its flow record takes back the whole
					// review, except a record the join took over, which moves to the parent
					// execution.
					if (task != null && actInst.getActivityType().equals("YunzhijiaTask")) {
						// the other members' tasks go with the node task below
						for (TaskEntity t : commandContext.getTaskEntityManager()
								.findTasksByParentTaskId(actInst.getParentTaskId())) {
							if (!t.getId().equals(task.getId())) {
								deleteToDoMsg(commandContext, t);
							}
						}
						commandContext.getTaskHelper().deleteTask(actInst.getParentTaskId(), "task withdraw",
								false);

						ExecutionEntity childExecution =
								idMapExecutions.get(String.valueOf(actInst.getExecutionId()));
						ExecutionEntity parentExecution = commandContext
								.getExecutionEntityManager().findById(childExecution.getParentId());

						QFilter parentf = new QFilter("parentTaskId",
								"=", task.getParentTaskId());
						List<HistoricActivityInstanceEntity> yzjActInsts = hisActivityManager
								.findByQueryFilters(new QFilter[] { parentf });

						for (HistoricActivityInstanceEntity yzjActInst : yzjActInsts) {
							allTaskIds.add(yzjActInst.getTaskId());
							// the join's record the first member took over stays, with its flow, for the joint's execution to wait at
							if (ownArrivals.containsKey(yzjActInst.getId())) {
								yzjActInst.setExecutionId(parentExecution.getId());
								yzjActInst.setParentTaskId(null);
								hisActivityManager.update(yzjActInst);
								parentExecution.setCurrentTask(null);
								continue;
							}
							hisActivityManager.delete(yzjActInst);
							deleteActInstIds.add(yzjActInst.getId());
							// A member's flow record is kept only when the current record was
							// taken over by its branch and has the same source element, since that
							// source record is deleted below anyway.
							if (!ownArrivals.containsKey(actInst.getId())
									|| !actInst.getSourceElementId().equals(yzjActInst.getSourceElementId())) {
								flowActInstIds.add(yzjActInst.getSourceElementId());
								hisActivityManager.delete(yzjActInst.getSourceElementId());
							}
						}

						// An inactive parent is the multi-instance root. Its children and
						// loopCounter go. It is deleted unless it is the task's execution or the
						// join's first execution; in those cases it is reset to an active plain
						// execution.
						if (!parentExecution.isActive()) {
							executionMgr.deleteChildrenExecutions(parentExecution.getId());
							parentExecution.removeVariable("loopCounter");
							if (hiTaskInst.getExecutionId().longValue() != parentExecution.getId().longValue()
									&& (joinExecution == null
											|| joinExecution.longValue() != parentExecution.getId().longValue())) {
								executionMgr.delete(parentExecution);
							} else {
								parentExecution.setMultiInstanceRoot(false);
								parentExecution.setActive(true);
							}
						}
					} else {
						commandContext.getTaskHelper().deleteTask(actInst.getTaskId(), "task withdraw",
								false);
					}

					// Start listeners fire once per run of consecutive records with the same
					// activityId: for activity ids [A, A, B] they fire at indexes 1 and 2. This
					// relies on the order of actInsts.
					if ((i >= size - 1) || !actInst.getActivityId()
							.equals(actInsts.get(i + 1).getActivityId())) {
						executeWithdrawExecutionListeners(commandContext,
								idMapExecutions.get(String.valueOf(actInst.getExecutionId())), "start", "",
								actInst.getActivityId(), actInst.getId());
					}
				} else if ("CallActivity".equals(actInst.getActivityType())) {
					ExecutionEntity childExecution =
							executionMgr.findById(actInst.getExecutionId());
					ExecutionEntity parentExecution = null;
					if ((childExecution != null) && WfUtils.isNotEmpty(childExecution.getParentId())) {
						parentExecution = executionMgr.findById(childExecution.getParentId());
					}
					if (null != parentExecution && !parentExecution.isActive()) {
						parentExecution.setMultiInstanceRoot(false);
					}
					executeWithdrawExecutionListeners(commandContext, parentExecution, "start", "",
							actInst.getActivityId(), actInst.getId());
				}

				// The record deleted is taken, the branch's own record for a join arrival,
				// together with its flow record.
				hisActivityManager.delete(taken);
				hisActivityManager.delete(taken.getSourceElementId());
			}

			// The pending rows are removed with the same filters used to find them, before join
			// counters and rows are rolled back.
			hiUserMgr.deleteByFilters(
					new QFilter[] { proInstFilter, actInstId });
			updateFlagAndFirstExecution(curNodesDeleteNoOfArrived, curNodesJoinNodeExecutionIds, needVoteFirstExecutionActInstIds,
					deleteActInstIds, deleteHiUserActInstIds);
		}

		// Automatic nodes on the paths are counted per joinFlag the same way as current nodes,
		// with autoNodeActInstIds playing the role of actInstIds.
		if (!autoNodes.isEmpty()) {
			Map<String, Integer> autoNodesDeleteNoOfArrived = new HashMap<>();
			Map<String, Long> autoNodesJoinExecutionIds = new HashMap<>();
			Map<String,Long> autoNeedVoteFirstExecutionActInstIds = new HashMap<>();

			Set<Long> autoNodeActInstIds = new HashSet<>(autoNodes.size() * 2);
			Map<String, Long> actInstIdExeIdMap = new HashMap<>(autoNodes.size() * 2);

			for (PathJson pj : autoNodes) {
				String joinFlag = pj.getJoinFlag();
				if (WfUtils.isNotEmpty(joinFlag)
						&& ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst) != null
						&& !autoNodeActInstIds.contains(pj.getActInstId())) {
					int deleteNoOfArrivedCount =
							((autoNodesDeleteNoOfArrived.get(joinFlag) == null) ? 1
									: (autoNodesDeleteNoOfArrived.get(joinFlag) + 1));

					autoNodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);

					autoNodesJoinExecutionIds.putIfAbsent(joinFlag,
							(Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst));
				}

				autoNodeActInstIds.add(pj.getActInstId());
				actInstIdExeIdMap.put(String.valueOf(pj.getActInstId()), pj.getExecutionId());
			}

			QFilter idFilter = new QFilter("id", "in",
					autoNodeActInstIds);
			QFilter proFilter = new QFilter("processInstanceId", "=",
					proInstId);
			List<HistoricActivityInstanceEntity> autoActInsts = hisActivityManager
					.findByQueryFilters(new QFilter[] { proFilter, idFilter });

			operationLog.append(
					ResManager.loadKDString("中间节点：", "UpgradeWithdrawTaskCmd_45", "bos-wf-engine"));
			Long currentTaskId = null;
			Set<Long> historicActivityInstanceIds = new HashSet<>();
			for (HistoricActivityInstanceEntity i : autoActInsts) { 

				operationLog.append(i.getActivityName()).append('，');

				// Restores a fork's reject key when this automatic node is a matching fork;
				// actInsts holds the current records found above.
				recoveVariableCycleAndReject(i.getActivityId(), commandContext, actInsts,
						hiTaskInstEntitys.get(0).getActivityId());

				FlowNode autoFNode = (FlowNode) process.getFlowElement(i.getActivityId());
				// Leaving a leavewhenallmeet fork set a count of branches that should survive for
				// the current cycle; taking the fork back removes it.
				if ((autoFNode.getFork() != null) && autoFNode.getFork() && "leavewhenallmeet"
						.equals(autoFNode.getOutSet())) {
					String forkId = autoFNode.getId();

					int cycle = ForkJoinUtils.getEnterForkCycle(forkId, proInst);
					String joinFlag = forkId + "$" + cycle + "$"
							+ process.getForkJoinModels().get(forkId).getPairJoinNodeId();

					ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, proInst);
				}

				if(WfUtils.isNotEmpty(i.getJoinFlag())
						&& i.getExecutionId().equals(ForkJoinUtils.getFirstEnterJoinExecution(i.getJoinFlag(),proInst))){
					autoNeedVoteFirstExecutionActInstIds.put(i.getJoinFlag(),i.getId());
				}

				currentTaskId = i.getTaskId();
				if (WfUtils.isNotEmpty(currentTaskId)) {
					allTaskIds.add(currentTaskId);
				}

				allExecutionIds.add(i.getExecutionId());

				// Deleting a task that no longer exists, or a null id, is left to the task helper.
				commandContext.getTaskHelper().deleteTask(i.getTaskId(), "task withdraw", false);
				flowActInstIds.add(i.getSourceElementId());

				String executionId = null;
				// For a joint-review automatic node, the execution is the parent task's execution.
				// Every member task other than this record's task, the activity records of all
				// collected tasks, and the parent task are queued for deletion.
				if ("YunzhijiaTask".equals(i.getActivityType())) {
					Long parentTaskId = i.getParentTaskId();
					if (WfUtils.isNotEmpty(parentTaskId)) {
						HistoricTaskInstanceEntity parentTaskEntity = commandContext.getHistoricTaskInstanceEntityManager().findById(parentTaskId);
						if (null != parentTaskEntity) {
							executionId = String.valueOf(parentTaskEntity.getExecutionId());
							EntityQueryBuilder<HistoricTaskInstanceEntity> queryBuilder = commandContext.getHistoricTaskInstanceEntityManager().createQueryBuilder()
									.addFilter("parentTaskId", parentTaskId);
							List<HistoricTaskInstanceEntity> childrenTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryBuilder(queryBuilder, true);
							if (WfUtils.isNotEmptyForCollection(childrenTasks)) {
								Long childTaskId = null;
								for (HistoricTaskInstanceEntity childTask : childrenTasks) {
									childTaskId = childTask.getId();
									if (WfUtils.isNotEmpty(childTaskId) && (WfUtils.isEmpty(currentTaskId) || (WfUtils.isNotEmpty(currentTaskId) && !currentTaskId.equals(childTaskId)))) {
										allTaskIds.add(childTaskId);
									}
								}
							}
						}
						EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilderForActivity = commandContext.getHistoricActivityInstanceEntityManager().createQueryBuilder()
								.addFilter("taskId", "in", allTaskIds);
						List<HistoricActivityInstanceEntity> childrenHistoricActivityInstanceIds = commandContext.getHistoricActivityInstanceEntityManager().findByQueryBuilder(queryBuilderForActivity, true);
						if (WfUtils.isNotEmptyForCollection(childrenHistoricActivityInstanceIds)) {
							for (HistoricActivityInstanceEntity entity : childrenHistoricActivityInstanceIds) {
								historicActivityInstanceIds.add(entity.getId());
							}
						}
						allTaskIds.add(parentTaskId);
					}

				} else {
					executionId = String.valueOf(i.getExecutionId());
				}

				// End then start withdraw listeners run on the execution when it still exists.
				ExecutionEntity execution = idMapExecutions.get(executionId);
				if (null != execution) {
					executeWithdrawExecutionListeners(commandContext, execution, "end", operationName,
							i.getActivityId(), i.getId());
					executeWithdrawExecutionListeners(commandContext, execution, "start", "",
							i.getActivityId(), i.getId());
				}

				// Points the execution back at this record and reruns the external interface of an
				// AutoTask with the withdraw flag.
				withdrawAutoOperation(i);

				// The id set grows across iterations, so each pass deletes everything gathered so
				// far along with this record.
				historicActivityInstanceIds.add(i.getId());
				if (WfUtils.isNotEmptyForCollection(historicActivityInstanceIds)) {
					hisActivityManager.deleteByFilters(new QFilter[] { new QFilter("id", "in", historicActivityInstanceIds) });
				}
				deleteActInstIds.addAll(historicActivityInstanceIds);
				hisActivityManager.delete(i.getSourceElementId());

			}

			// Comments of every collected task in this process are removed once, after all
			// automatic nodes.
			QFilter f = new QFilter("taskId", "in", allTaskIds);
			QFilter cf = new QFilter("processInstanceId", "=", proInstId);
			commandContext.getCommentEntityManager().deleteByFilters(new QFilter[] { cf, f });


			updateFlagAndFirstExecution(autoNodesDeleteNoOfArrived, autoNodesJoinExecutionIds,
					autoNeedVoteFirstExecutionActInstIds,
					deleteActInstIds, deleteHiUserActInstIds);
		}

		// Dynamic sequence flows created by the removed flow records are deleted, both as
		// resources and from the dynamic process definition.
		if (!flowActInstIds.isEmpty()) {
			DynamicResourceEntityManager dynamicResourceEntityManager =
					commandContext.getDynamicResourceEntityManager();
			List<DynamicResourceEntity> dynamicResources =
					dynamicResourceEntityManager.findByProcessInstanceId(proInstId);
			DynamicProcessDefinitionHelper dynProcessHelper = commandContext
					.getProcessEngineConfiguration().getDynamicProcessDefinitionHelper();

			if (dynamicResources != null && !dynamicResources.isEmpty()) {
				for (DynamicResourceEntity d : dynamicResources) {
					if (flowActInstIds.contains(d.getActivityInstanceId())) {
						dynamicResourceEntityManager.delete(d);
						dynProcessHelper.deleteSequenceFlow(d.getProcessDefineId(),
								d.getProcessInstanceId(), d, "task withdraw");
					}
				}
			}
		}

		// History and task-scoped historic variables of every collected task are deleted; the
		// recovered task's own history is read next and kept.
		for (Long taskId : allTaskIds) {
			commandContext.getHistoricTaskInstanceEntityManager().delete(taskId);
			commandContext.getHistoricVariableInstanceEntityManager()
					.deleteHistoricVariableInstancesByTaskId(taskId);
		}

		HistoricTaskInstanceEntity historicTask = commandContext
				.getHistoricTaskInstanceEntityManager().findById(hitaskId);

		saveOperationLog(commandContext, hitaskId);

		// An execution is kept if any remaining record of the process, one not deleted above,
		// still uses it; every other collected execution is deleted.
		QFilter actQfilter = new QFilter("executionId", "in", allExecutionIds);
		QFilter idQfilter = new QFilter("id", "not in", deleteActInstIds);
		QFilter flowIdQfilter = new QFilter("id", "not in",
				flowActInstIds);
		QFilter hProQfilter = new QFilter("processInstanceId", "=", proInstId);
		List<HistoricActivityInstanceEntity> hasUsedExeIdActInsts = hisActivityManager
				.findByQueryFilters(new QFilter[] { hProQfilter, actQfilter, idQfilter, flowIdQfilter });
		int usiz = (hasUsedExeIdActInsts == null) ? 0 : hasUsedExeIdActInsts.size();
		Set<String> usedExecutionIds = new HashSet<>(usiz);
		for (HistoricActivityInstanceEntity i : hasUsedExeIdActInsts) {
			usedExecutionIds.add(String.valueOf(i.getExecutionId()));
		}

		List<Long> deleteExecutionIds = new ArrayList<>();
		for (Long i : allExecutionIds) {
			if (usedExecutionIds.contains(String.valueOf(i))) {
				continue;
			}
			deleteExecutionIds.add(i);
			executionMgr.delete(i);
			executionMgr.findById(i);
		}

		if (historicTask != null) {
			
			// The task's own node is passed as both node ids, so only the fork-node rule in
			// recoveVariableCycleAndReject decides.
			recoveVariableCycleAndReject(historicTask.getTaskDefinitionKey(), commandContext, actInsts,
					historicTask.getTaskDefinitionKey());
			recoveParticipantVariable(historicTask, commandContext);
			
			// Removes a fork reject key one fork level above, then clears the survive count if the
			// task node is itself a leavewhenallmeet fork and is the latest fork of the first
			// current node.
			removeRejectKeyVariable(actInsts, historicTask);
			FlowNode hisNode = (FlowNode) process.getFlowElement(historicTask.getTaskDefinitionKey());
			if ((hisNode.getFork() != null) && hisNode.getFork() && "leavewhenallmeet"
					.equals(hisNode.getOutSet())) {
				NodeForkJoinModel cmm = process.getForkJoinModels().get(actInsts.get(0).getActivityId());
				String forkId = hisNode.getId();
				if ((cmm != null) && forkId.equals(cmm.getLatestForkNode())) {
					int cycle = ForkJoinUtils.getEnterForkCycle(forkId, proInst);

					String joinFlag = forkId + "$" + cycle + "$"
							+ process.getForkJoinModels().get(forkId).getPairJoinNodeId();

					ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, proInst);
				}
			}

			// The history record goes back to a pending state so recoverTask can rebuild a runtime
			// task from it.
			historicTask.setEndTime(null);
			historicTask.setDurationInMillis(0L);
			historicTask.setRealDurationInMillis(0L);
			historicTask.setHandleState("willApproval");
			historicTask.setExecutionType("byHand");

			// The task's execution again points at the task's record and node and is active, as
			// before completion.
			ExecutionEntity executionEntity = commandContext
					.getExecutionEntityManager().findById(historicTask.getExecutionId());
			executionEntity.setCurrentActInstId(hiTaskInst.getId());
			executionEntity.setCurrentTask(null);

			executionEntity.setCurrentTaskId(historicTask.getId());
			executionEntity.setActivityId(historicTask.getTaskDefinitionKey());
			executionEntity.setActive(true);

			FlowElement flowElement = process.getFlowElement(historicTask.getTaskDefinitionKey());
			executionEntity.setCurrentFlowElement(flowElement);

			if (executionEntity.hasVariable("priority")) {
				executionEntity.removeVariable("priority");
			}
			// 边界事件
			List<BoundaryEvent> boundaryEvents = ((Activity) flowElement).getBoundaryEvents();
			// Boundary events of the recovered node are armed again, since cleanupExecutions
			// removed their child executions.
			if (CollectionUtil.isNotEmpty(boundaryEvents)) {
				executeBoundaryEvents(boundaryEvents, executionEntity, commandContext);
			}

			// End listeners receive operationName, while the start listeners on the nodes taken
			// back got an empty one.
			executeWithdrawExecutionListeners(commandContext, executionEntity, "end", operationName,
					historicTask.getTaskDefinitionKey(), hiTaskInst.getId());

			commandContext.getHistoricVariableInstanceEntityManager()
					.deleteHistoricVariableInstancesByTaskId(historicTask.getId());

			((HistoricTaskInstanceEntityImpl) historicTask)
					.setCurrentActInst(hiUserInsts.get(0).getLastNodeActinstId());// 设置最后节点实例,用以恢复

			// The runtime task is recreated from history; the withdraw listeners then run on the
			// execution's current task, i.e. the recovered one.
			TaskEntity task = commandContext.getTaskEntityManager().recoverTask(historicTask);
			// the task's withdraw listeners run on the task recovered (the completed one is only in history)
			executeWithdrawTaskListeners(historicTask.getExecutionId());

			dispatchTaskWithdrawRestoreListener(commandContext, task);

			// The assignee change is made with null values on the recovered task.
			commandContext.getTaskEntityManager().changeTaskAssignee(task, null, null);

			commandContext.getCommentEntityManager().deleteCommentsByTaskId(historicTask.getId());

			// The handled to-do of the task is replaced by a new to-do.
			commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());

			
			AuditPointInstanceEntityManager auditPointInstanceEntityManager =
					commandContext.getAuditPointInstanceEntityManager();
			List<AuditPointInstanceEntity> auditPointInstances =
					auditPointInstanceEntityManager.findAuditPointInstancesByTaskId(historicTask.getId());
			if (CollectionUtil.isNotEmpty(auditPointInstances)) {
				// Confirmed audit points go back to unconfirmed with an empty reason; automatic
				// checks keep their result.
				for (AuditPointInstanceEntity auditPointInstance : auditPointInstances) {
					if ("automaticchecks".equals(auditPointInstance.getType())) {
						continue;
					}
					auditPointInstance.setFailedReason(new LocaleString());
					auditPointInstance.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
					auditPointInstanceEntityManager.update(auditPointInstance);
				}
			}

			QFilter hiuFilter;

			// Rows at the task's node are found by joinFlag for a join and by record id otherwise;
			// rows deleted above are skipped and the rest reopened.
			if (WfUtils.isNotEmpty(hiTaskInst.getJoinFlag())) {
				hiuFilter = new QFilter("joinFlag", "=", hiTaskInst.getJoinFlag());
			} else {
				hiuFilter = new QFilter("currentActInstId", "=", hiTaskInst.getId());
			}

			List<HiUserActInstEntity> needRecordHiuser =
					hiUserMgr.findByQueryFilters(new QFilter[] { hiuFilter });
			for (HiUserActInstEntity i : needRecordHiuser) {
				if (deleteHiUserActInstIds.contains(i.getId())) {
					continue;
				}
				i.setEndTime(null);
				hiUserMgr.update(i);
			}

			// The task's records, all join arrivals when joinFlag is set, are reopened with no
			// target and zero durations.
			for (HistoricActivityInstanceEntity i : hiTaskInstEntitys) {
				i.setTargetElementId(null);
				i.setEndTime(null);
				i.setDurationInMillis(0L);
				i.setRealDurationInMillis(0L);
				hisActivityManager.update(i);
			}

			// lastUserDealNode on the task's execution is rewritten. If the first reopened row
			// came from the start signal it becomes "start"; a strong-control start on a user task
			// becomes "startStrongControl"; otherwise it becomes the task's node key.
			QFilter variExecutionFilter = new QFilter("executionId",
					"=", historicTask.getExecutionId());

			QFilter variNameFilter = new QFilter("name", "=",
					"lastUserDealNode");
			QFilter[] filters = { variExecutionFilter, variNameFilter };
			List<VariableInstanceEntity> variEntitys = commandContext
					.getVariableInstanceEntityManager().findByQueryFilters(filters);

			for (VariableInstanceEntity v : variEntitys) {
				if ((needRecordHiuser != null) && !needRecordHiuser.isEmpty() && needRecordHiuser
						.get(0).getLastUserNodeActId().contains(STARTSIGNAL)) {
					v.setTextValue("start");
				} else if (WfConfigurationUtil.isSupportStrongControl()
						&& ("start".equals(v.getTextValue())
								|| "startProcessInstance".equals(v.getTextValue()))
						&& BpmnModelUtil.instanceofUserTaskOnly(historicTask.getCategory())) {
					v.setTextValue("startStrongControl");
				} else {
					v.setTextValue(historicTask.getTaskDefinitionKey());
				}
				commandContext.getVariableInstanceEntityManager().update(v);
			}

			// The same three rules are applied to the historic copies of lastUserDealNode.
			List<HistoricVariableInstanceEntity> hiVariEntitys = commandContext
					.getHistoricVariableInstanceEntityManager().findByQueryFilters(filters);

			for (HistoricVariableInstanceEntity v : hiVariEntitys) {
				if ((needRecordHiuser != null) && !needRecordHiuser.isEmpty() && needRecordHiuser
						.get(0).getLastUserNodeActId().contains(STARTSIGNAL)) {
					v.setTextValue("start");
				} else if (WfConfigurationUtil.isSupportStrongControl()
						&& ("start".equals(v.getTextValue())
								|| "startProcessInstance".equals(v.getTextValue()))
						&& BpmnModelUtil.instanceofUserTaskOnly(historicTask.getCategory())) {
					v.setTextValue("startStrongControl");
				} else {
					v.setTextValue(historicTask.getTaskDefinitionKey());
				}

				commandContext.getHistoricVariableInstanceEntityManager().update(v);
			}
			// A "<activityId>_rejectToForkInnerAndSkip" value found in history is set again on the
			// process instance.
			List<HistoricVariableInstanceEntity> vars = commandContext.getHistoricVariableInstanceEntityManager()
					.findByQueryFilters(
							new QFilter[]{new QFilter("processInstanceId", "=", this.proInstId),
									new QFilter("name", "=", String.format("%s_%s"
											, hiTaskInst.getActivityId(), "rejectToForkInnerAndSkip"))});
			if(vars != null && !vars.isEmpty()){
				executionMgr.findById(proInstId).setVariable(String.format("%s_%s"
						, hiTaskInst.getActivityId(), "rejectToForkInnerAndSkip")
						, vars.get(0).getValue());
			}
		}

		// lastUserDealNode variables of deleted executions are removed from runtime and history.
		if (!deleteExecutionIds.isEmpty()) {
			QFilter eidf = new QFilter("executionId", "in",
					deleteExecutionIds);

			QFilter variNameFilter = new QFilter("name", "=",
					"lastUserDealNode");
			List<HistoricVariableInstanceEntity> vs = commandContext
					.getHistoricVariableInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { eidf, variNameFilter });
			for (HistoricVariableInstanceEntity v : vs) {
				commandContext.getHistoricVariableInstanceEntityManager().delete(v);
			}

			List<VariableInstanceEntity> runtimeVars = commandContext
					.getVariableInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { eidf, variNameFilter });
			for (VariableInstanceEntity v : runtimeVars) {
				commandContext.getVariableInstanceEntityManager().delete(v);
			}
		}


		WfUtils.addLog("wf_task", "withdraw", String.format(
				ResManager.loadKDString("%1$s撤回成功。", "UpgradeWithdrawTaskCmd_68", "bos-wf-engine"),
				operationLog));

		// Rows rewritten by deleteProcess get their saved node, node instance and path back.
		if (restoredMapList != null && !restoredMapList.isEmpty()) {
			for (Map<String, Object> restoredMap : restoredMapList) {
				HiUserActInstEntity restoredHiUserActInstEntity = hiUserMgr.findById((Long) restoredMap.get("id"));
				restoredHiUserActInstEntity.setLastNodeActinstId((Long) restoredMap.get("lastNodeActinstId"));
				restoredHiUserActInstEntity.setLastUserNodeActId((String) restoredMap.get("lastUserNodeActId"));
				restoredHiUserActInstEntity.setPathJson((String) restoredMap.get("pathjson"));
				hiUserMgr.update(restoredHiUserActInstEntity);
			}
		}

		// False tells execute that a per-task withdraw finished and delegate recovery should still
		// run.
		return false;
	}

	private void dispatchTaskWithdrawRestoreListener(CommandContext commandContext,
			TaskEntity task) {
		// The restore event is sent only when the engine's event dispatcher is enabled.
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration()
				.getEventDispatcher();
		if (eventDispatcher.isEnabled()) {

			eventDispatcher.dispatchEvent(ActivitiEventBuilder
					.createEntityEvent(ActivitiEventType.TASKWITHDRAW_RESTORE, task));
		}

	}

	private void recoveParticipantVariable(HistoricTaskInstanceEntity historicTask, CommandContext commandContext) {
		// The variable "<nodeKey>currentParticipant" holds a JSON map keyed by node key. Node key
		// UT gives variable UTcurrentParticipant, and its UT entry becomes dynParticipant. A
		// missing variable or missing entry removes dynParticipant.
		ExecutionEntity executionEntity = commandContext
				.getExecutionEntityManager().findById(historicTask.getExecutionId());
		String taskDefinitionKey = historicTask.getTaskDefinitionKey();
		String currentParticipant = (String)executionEntity.getVariable(taskDefinitionKey + "currentParticipant");
		if(currentParticipant != null) {
			Map<String, String> instanceParticipant = (Map)SerializationUtils.fromJsonString(currentParticipant, Map.class);
			String dynamicParticipant = instanceParticipant.get(taskDefinitionKey);
			if(dynamicParticipant != null) {
				executionEntity.setVariable("dynParticipant", dynamicParticipant);
			}else {
				executionEntity.removeVariable("dynParticipant");
			}
		}else {
			executionEntity.removeVariable("dynParticipant");
		}
		
	}

	public void sendWithdrawMsg(CommandContext commandContext, Long taskId) {// 撤回消息
		// Users come from the task's identity links; nothing is sent when the task has none.
		TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
		List<IdentityLinkEntity> identityLinks = commandContext
				.getIdentityLinkEntityManager().findIdentityLinksByTaskIds(new Long[]{taskId});
		List<Long> userIds = new ArrayList<>(identityLinks.size());
		for (IdentityLinkEntity iden : identityLinks) {
			userIds.add(iden.getUserId());
		}
		if (!userIds.isEmpty()) {
			sendWithdrawMsg(commandContext, task, userIds);
		}
	}

	/**
	 * 发送撤回消息
	 *
	 * @param entity
	 * @param userIds
	 */
	public static void sendWithdrawMsg(CommandContext commandContext, TaskEntity entity, List<Long> userIds) {
		// A null task is ignored, and nothing is sent unless withdraw messages are turned on in
		// configuration.
		if (entity == null) {
			return;
		}
		boolean sendable = WfConfigurationUtil.needWithdrawMsg();
		if (sendable) {
			ILocaleString billName = entity.getEntityName();
			ILocaleString nodeName = entity.getName();
			String billno = entity.getBillNo();
			// The localized template is filled per language with node name, bill name and bill
			// number, then merged into one multi-language title used as both title and content.
			ILocaleString titleValue = WfUtils.getPromptWordLocaleString("节点%1$s的待办任务%2$s[%3$s]被撤回。",
					"UpgradeWithdrawTaskCmd_120", "bos-wf-engine");
			String zhCN = String.format(titleValue.getLocaleValue_zh_CN(),
					nodeName.getLocaleValue(), billName.getLocaleValue_zh_CN(), billno);
			String zhTW = String.format(titleValue.getLocaleValue_zh_TW(),
					nodeName.getLocaleValue_zh_TW(), billName.getLocaleValue_zh_TW(), billno);
			String enUS = String.format(titleValue.getLocaleValue_en(), nodeName.getLocaleValue_en(),
					billName.getLocaleValue_en(), billno);
			ILocaleString title = WfUtils.getMultiLangValue(zhCN, zhTW, enUS);
			MessageContext ctx = MessageServiceUtil.buildMessageContext(entity.getId());
			MessageInfo info = new MessageInfo();
			info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
			info.setMessageTitle(title);// 标题
			info.setMessageContent(title);// 内容
			info.setUserIds(userIds);
			info.setBizDataId(entity.getId());
			info.setEntityNumber("wf_task");
			info.setPubaccNumber("flowassist");

			// The task is read again from the task manager to attach its serialized data to the
			// message.
			TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(entity.getId());
			info.getParams().put("bizEntityObject", DynamicObjectJsonSerializer
					.convertDynamicObjectToJson(taskEntity.getDynamicObject()));

			info.setTplScene(MessageTypeEnum.WITHDRAW.getNumber());
			info.setMessageTag(WfUtils.getPromptWordLocaleString("工作流", "MessageScheduleHelper_1",
					"bos-wf-engine"));
			boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
			info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);
			// Sending is deferred to a close listener, so the message goes out when the command
			// context closes, not during the withdraw.
			commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
				@Override
				public void closed(CommandContext commandContext) {
					MessageCenterServiceHelper.sendMessage(info);
				}
			});
			logger.info(String.format("sendWithdrawMessge task[%s],bk[%s]", ctx.getTaskId(),
					ctx.getBusinessKey()));
		}
	}

	private void judgeCanWithdraw(HiUserActInstEntity h) {
		try {
			// Asks the node's can-withdraw listeners on the execution's current task; false
			// refuses with the node name. A KDException is rethrown as KDBizException with a
			// "withdraw failed" prefix, and other exceptions propagate unchanged.
			boolean result = validateCanWithdraw(h.getExecutionId());
			if(!result) {
				throw new KDBizException(String.format(ResManager.loadKDString("原因：%s节点不允许撤回 。",
						"UpgradeWithdrawTaskCmd_108", "bos-wf-engine"), h.getCurrentNodeName()));
			}
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw new KDBizException(String.format(ResManager.loadKDString("撤回失败，%s",
						"UpgradeWithdrawTaskCmd_109", "bos-wf-engine"), e.getMessage()));
			}
			throw e;
		}
	}

	private void removeRejectKeyVariable(List<HistoricActivityInstanceEntity> actInsts,
			HistoricTaskInstanceEntity historicTask) {
		// For each current record whose fork structure is contained in the task's, the number of
		// "$" parts is compared. A difference of 1 removes the reject key of the task's latest
		// fork at its current cycle, once. The task's latest join node is skipped.
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		NodeForkJoinModel model = models.get(historicTask.getTaskDefinitionKey());
		for (HistoricActivityInstanceEntity i : actInsts) {
			NodeForkJoinModel t = models.get(i.getActivityId());
			if ((t == null) || (model == null) || !model.getForkStructure()
					.contains(t.getForkStructure()) || i.getActivityId()
					.equals(model.getLatestJoinNode())) {
				continue;
			}

			int forkLevelDiff = model.getForkStructure().split("\\$").length
					- t.getForkStructure().split("\\$").length;
			if (forkLevelDiff == 1) {
				ForkJoinUtils.removeJoinNodeRejectKey(model.getLatestForkNode(),
						ForkJoinUtils.getEnterForkCycle(model.getLatestForkNode(),
								proInst), proInst);
				break;
			}
		}

	}

	private boolean deleteProcess(CommandContext commandContext, String businesskey) {
		// With a business key, the instance id is resolved from it, and a missing instance is
		// reported as an ended flow.
		if (WfUtils.isNotEmpty(businesskey)) {
			proInstId = new GetNotWithdrawProcInstIdByBusKeyCmd(businesskey)
					.execute(commandContext);
			if (proInstId == null) {
				throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
			}
		}

		QFilter[] qFilter = null;
		QFilter bkFilter = new QFilter("proInstId", "=", proInstId);
		QFilter endFilter = new QFilter("endTime", "is null", null);
		// With a task id, rows are limited to those whose last user node is the task's node,
		// unless that node is the first node by model, where every open row counts.
		if (WfUtils.isNotEmpty(hitaskId)) {

			HistoricTaskInstanceEntity hitaskEntity = commandContext
					.getHistoricTaskInstanceEntityManager().findById(hitaskId);

			String taskDefinitionKey = hitaskEntity.getTaskDefinitionKey();
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(
					hitaskEntity.getProcessDefinitionId(), null,
					hitaskEntity.getProcessInstanceId());
			FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);

			qFilter = BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)
					? (new QFilter[] { bkFilter, endFilter })
					: (new QFilter[] { bkFilter, endFilter, new QFilter(
							"lastUserNodeActId", "=",
							taskDefinitionKey) });
		} else {
			qFilter = new QFilter[] { bkFilter, endFilter };
		}

		List<HiUserActInstEntity> userActInsts = hiUserMgr.findByQueryFilters(qFilter);

		// No open rows means no whole-process withdraw; false sends the caller to the per-task
		// path.
		if (userActInsts.isEmpty()) {
			return false;
		}

		Set<Long> actInstIds = new HashSet<>(userActInsts.size() * 2);
		Set<Long> autoActInstIds = new HashSet<>();
		Set<Long> callActivityInstIds = new HashSet<>();
		boolean withdrawProcInAuditing = false;
		boolean withdrawByAbandonProc = false;
		boolean currentActIsCallActivity = false;
		boolean pathContainsCallActivity = false;
		// Without a task id, the definition's withdraw-in-auditing flag decides whether an audited
		// process may be abandoned instead of refused; a nested call reads the parent's
		// definition.
		if (WfUtils.isEmpty(hitaskId)) {
			Process proc = null;
			if (calledByParentProcess) {
				Long parentProcInstId = commandContext.getHistoricProcessInstanceEntityManager()
						.findById(this.proInstId).getSuperProcessInstanceId();
				proc = ProcessDefinitionUtil.getProcess(null, parentProcInstId);
			} else {
				proc = ProcessDefinitionUtil.getProcess(null, userActInsts.get(0).getProinstId());
			}
			withdrawProcInAuditing = proc.getWithdrawProcInAuditing();
		}
		// True only when every row's last user node is the start signal; the list is known to be
		// non-empty here.
		boolean isUserTaskWithdraw = true;
		for (HiUserActInstEntity userActInst : userActInsts) {
			if (!userActInst.getLastUserNodeActId().contains(STARTSIGNAL)) {
				isUserTaskWithdraw = false;
				break;
			}
		}
		for (int j = 0; j < userActInsts.size(); j++) {
			HiUserActInstEntity i = userActInsts.get(j);
			currentActIsCallActivity = i.getCurrentActId().contains("CallActivity");
			// A current call activity in an auditing-withdrawable process makes the withdraw an
			// abandon.
			if (withdrawProcInAuditing && currentActIsCallActivity) {
				withdrawByAbandonProc = true;
			}
			
			// Path entries are split into call activities, checked later for having ended, and
			// automatic nodes, rerun later on withdraw.
			String pj = i.getPathJson();
			if (WfUtils.isNotEmpty(pj)) {
				List<PathJson> pathjsons = SerializationUtils.fromJsonStringToList(pj,
						PathJson.class);

				Iterator<PathJson> itr = pathjsons.iterator();
				while (itr.hasNext()) {
					PathJson p = itr.next();
					if (p.getNodeId().contains("CallActivity")) {
						pathContainsCallActivity = true;
						callActivityInstIds.add(p.getActInstId());
					} else {
						autoActInstIds.add(p.getActInstId());
					}
					
					HistoricActivityInstanceEntity hiActInstanceEntity = commandContext.getHistoricActivityInstanceEntityManager().findById(p.getActInstId());
					HistoricTaskInstanceEntity hitask = null;
					// Strong control applies when every row starts from the start signal, and the
					// entry's task is a user task in a top-level process. The row is then
					// rewritten so the first such task on its path is its last node, the entry is
					// dropped from the path, and the old values are saved.
					if (isUserTaskWithdraw && hiActInstanceEntity != null && (hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(hiActInstanceEntity.getTaskId())) != null) {
						HistoricProcessInstanceEntity historicProcessInstance = commandContext.getHistoricProcessInstanceEntityManager().findById(hitask.getProcessInstanceId());
						Long superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
						boolean isStrongControl = !withdrawByAbandonProc && i.getLastUserNodeActId().contains(STARTSIGNAL) && WfConfigurationUtil.isSupportStrongControl() && BpmnModelUtil.instanceofUserTaskOnly(hitask.getCategory()) && WfUtils.isEmpty(superProcessInstanceId);
						if (isStrongControl) {
							Map<String, Object> restoredMap = new HashMap<>(4);
							restoredMap.put("lastNodeActinstId", i.getLastNodeActinstId());
							restoredMap.put("lastUserNodeActId", i.getLastUserNodeActId());
							restoredMap.put("pathjson", i.getPathJson());
							restoredMap.put("id", i.getId());
							restoredMapList.add(restoredMap);
							i.setLastNodeActinstId(p.getActInstId());
							i.setLastUserNodeActId(p.getNodeId());
							itr.remove();
							i.setPathJson(SerializationUtils.toJsonString(pathjsons));
							strongControlHiUserActInstEntityList.add(i);
							// In execution or business-key mode, the task to recover is taken as
							// the earliest user task of the instance.
							if (WfUtils.isEmpty(hitaskId) && (executionId != null && executionId != 0 || WfUtils.isNotEmpty(businesskey))) {
								hitaskId = getHitaskId(this.executionId);
							}
							break;
						}
					}
				}
			}
			// A row allows the whole-process delete only when its last user node is the start
			// signal or a call activity and no path so far held a call activity. Otherwise an
			// auditing-withdrawable process is abandoned and strong-control rows are dropped.
			boolean canReturnTrue = true;
			if (!(i.getLastUserNodeActId().contains(STARTSIGNAL)
					|| i.getLastUserNodeActId().contains("CallActivity")) || pathContainsCallActivity) {
				if (withdrawProcInAuditing) {
					withdrawByAbandonProc = true;

					strongControlHiUserActInstEntityList.clear();
				} else {
					canReturnTrue = false;
				}
			}
			// On the last row, collected strong-control rows send the caller to the per-task path.
			// Rows before it are only checked once no strong-control row exists yet.
			if (strongControlHiUserActInstEntityList != null && !strongControlHiUserActInstEntityList.isEmpty() && j == userActInsts.size() - 1) {
				return false;
			} else if (strongControlHiUserActInstEntityList == null || strongControlHiUserActInstEntityList.isEmpty() || j >= userActInsts.size() - 1){
				if (!canReturnTrue) {
					return false;
				}
				if(i.getCurrentActId().contains("SSCApprove")) {
					judgeCanWithdraw(i);
				}

				// For a joint review, any ended member task refuses the withdraw, or turns it into
				// an abandon when withdraw-in-auditing is set.
				if (i.getCurrentActId().contains("YunzhijiaTask")) {
					// 为会审节点的时候，判断是否所有会审任务都没完成操作
					int approvaledCount = 0;
					HistoricActivityInstanceEntity currentActInst = commandContext
							.getHistoricActivityInstanceEntityManager().findById(i.getCurrentActinstId());
					if (currentActInst != null && WfUtils.isNotEmpty(currentActInst.getParentTaskId())) {
						QFilter f = new QFilter("parentTaskId", "=",
								currentActInst.getParentTaskId());
						List<HistoricTaskInstanceEntity> yzjChildTasks = commandContext
								.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[] { f });
						for (HistoricTaskInstanceEntity t : yzjChildTasks) {
							if (t.getEndTime() != null) {
								approvaledCount++;
								break;
							}
						}
					}

					if (approvaledCount != 0) {
						if (withdrawProcInAuditing) {
							withdrawByAbandonProc = true;
						} else {
							throw new KDException(WFErrorCode.withdrawError());
						}
					}
				}

				// The row's business key, current record and instance id are kept for the delete
				// and the cache cleanup below.
				this.businesskey = businesskey = i.getBusinesskey();
				actInstIds.add(i.getCurrentActinstId());
				proInstId = i.getProinstId();
			}
		}

		if (withdrawByAbandonProc) {

			// Abandoning records the operation as exceptionEvent, fires withdraw_audited_proc
			// listeners, then runs AbandonProcessCmd and deactivates the root.
			if (proInst == null) {
				proInst = executionMgr.findById(proInstId);
			}
			if (process == null) {
				process = ProcessDefinitionUtil.getProcess(proInst.getProcessDefinitionId(), proInstId);
			}
			proInst.setVariableLocal("exceptionEvent", operationName);
			proInst.setTransientVariable("exceptionEvent", operationName);
			commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
					.executeExecutionListeners(process, proInst, "withdraw_audited_proc");
			
			ILocaleString cause = WfUtils.getPromptWordLocaleString("单据强制撤回", "UpgradeWithdrawTaskCmd_19", "bos-wf-engine");
			if (WfUtils.isEmpty(operationName)) {
				cause = WfUtils.getPromptWordLocaleString("强制撤回", "UpgradeWithdrawTaskCmd_16", "bos-wf-engine");
			}

			commandContext.getProcessEngineConfiguration().getCommandExecutor()
					.execute(new AbandonProcessCmd(proInstId, cause, "billAbort"));
			proInst.setActive(false);
			executionMgr.update(proInst);
			return true;
		}

		// Records are walked from the end of the list; current ones get messages, listeners and
		// history removal, and automatic ones are rerun.
		List<HistoricActivityInstanceEntity> actInsts = hisActivityManager
				.findByProcessInstanceId(proInstId);
		List<ExecutionEntity> childrenExecutions =
				executionMgr.findChildExecutionsByProcessInstanceId(proInstId);
		Map<String, ExecutionEntity> executionMap = new HashMap<>();
		for (ExecutionEntity e : childrenExecutions) {
			if (WfUtils.isNotEmpty(e.getCurrentActInstId())) {
				executionMap.put(String.valueOf(e.getId()), e);
			}
		}
		StringBuilder currentNodeNames = new StringBuilder();
		StringBuilder autoNodeNames = new StringBuilder();
		for (int j = actInsts.size() - 1; j >= 0; j--) {
			HistoricActivityInstanceEntity i = actInsts.get(j);
			if (actInstIds.contains(i.getId())) {
				currentNodeNames.append(i.getActivityName()).append('，');

				// A record with a parent task is a joint review, so every member's to-do goes;
				// otherwise the task's users get a withdraw message.
				Long parentTaskId = i.getParentTaskId();
				if (WfUtils.isNotEmpty(parentTaskId)) { // 会审节点
					List<TaskEntity> cts = commandContext.getTaskEntityManager()
							.findTasksByParentTaskId(parentTaskId);
					for (TaskEntity t : cts) {
						deleteToDoMsg(commandContext, t);
					}
				} else {
					sendWithdrawMsg(commandContext, i.getTaskId());
				}
						
				executeWithdrawExecutionListeners(commandContext,
						executionMap.get(String.valueOf(i.getExecutionId())), "start", operationName,
						i.getActivityId(), i.getId());

				commandContext.getHistoricTaskInstanceEntityManager().delete(i.getTaskId());

				saveOperationLog(commandContext, i.getTaskId());

				// Uses the flag left by the last row examined above, so a call activity current on
				// that row withdraws the child process.
				if (currentActIsCallActivity) {
					withdrawSubProcess(commandContext, this.proInstId);
				}

			}

			if (autoActInstIds.contains(i.getId())) {
				autoNodeNames.append(i.getActivityName()).append('，');

				String executionStr = String.valueOf(i.getExecutionId());
				if ("YunzhijiaTask".equals(i.getActivityType())) {
					Long exeId = yzjActInstGetExe(commandContext, i);
					if (WfUtils.isNotEmpty(exeId)) {
						executionStr = exeId.toString();
					}
				}

				executeWithdrawExecutionListeners(commandContext, executionMap.get(executionStr), "end",
						operationName, i.getActivityId(), i.getId());
				executeWithdrawExecutionListeners(commandContext, executionMap.get(executionStr),
						"start", operationName, i.getActivityId(), i.getId());
				withdrawAutoOperation(i);
			}

			// An ended call activity on a path means its child finished; this is checked as each
			// record is walked.
			if (callActivityInstIds.contains(i.getId()) && i.getEndTime() != null) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("子流程已结束。",
						"UpgradeWithdrawTaskCmd_111", "bos-wf-engine"));
			}
		}
		operationLog
				.append(ResManager.loadKDString("撤回成功，当前节点：", "UpgradeWithdrawTaskCmd_86",
						"bos-wf-engine")).append(currentNodeNames)
				.append(ResManager.loadKDString("中间自动节点：", "UpgradeWithdrawTaskCmd_87",
						"bos-wf-engine"))
				.append(autoNodeNames);

		WfUtils.addLog("wf_task", "withdraw", operationLog.toString());
		// Every runtime and history record of the instance is removed: user rows, activities,
		// executions, messages, comments, event log and jobs.
		commandContext.getHiUserActInstEntityManager().deleteByProinstId(proInstId);
		commandContext.getHistoricActivityInstanceEntityManager()
				.deleteHistoricActivityInstancesByProcessInstanceId(proInstId);

		commandContext.getExecutionEntityManager().deleteProcessInstance(proInstId,
				"process instance withdraw", false);
		commandContext.getMessageService().deleteProcessIntacne(proInstId);
		commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(proInstId);
		commandContext.getEventLogEntryEntityManager().deleteByFilters(new QFilter[]{new QFilter("processInstanceId","=",proInstId)});
		commandContext.getJobEntityManager().deleteByFilters(new QFilter[]{new QFilter("processInstanceId","=",proInstId)});

		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		// TASK_DELETED events go out for assigned historic tasks before their history is deleted
		// below, since the query needs it.
		if (eventDispatcher.isEnabled()) {
			QFilter[] filters = new QFilter[] {new QFilter("processInstanceId", "=", proInstId)};
			List<HistoricTaskInstanceEntity> historicTaskInstanceEntities = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
					.findByQueryFilters(filters);
			for(HistoricTaskInstanceEntity historicTaskInstanceEntity : historicTaskInstanceEntities){
				if (historicTaskInstanceEntity.getAssigneeId() != null) {
					eventDispatcher
							.dispatchEvent(ActivitiEventBuilder.createEntityEvent(
									ActivitiEventType.TASK_DELETED, historicTaskInstanceEntity));
				}
			}
		}
		commandContext.getHistoricTaskInstanceEntityManager()
				.deleteHistoricTaskInstancesByProcessInstanceId(proInstId);

		commandContext.getHistoricVariableInstanceEntityManager()
				.deleteHistoricVariableInstanceByProcessInstanceId(proInstId);

		// A nested call stops here and leaves the business cache alone.
		if (calledByParentProcess) {
			return true;
		}

		// 清除当前业务的定时器执行标识
		WfCacheHelper.removeExecutingJobOfCurrentBusiness(businesskey, childrenExecutions.get(0).getEntityNumber());

		String bk = businesskey;
		String entityNumber = childrenExecutions.get(0).getEntityNumber();
		// 命令上下文关闭后清除当前业务的定时器实体标识
		commandContext.addCloseListener(new DefaultCommandContextCloseListener("upgradeWithdraw") {
			@Override
			public void closed(CommandContext commandContext) {
				super.closed(commandContext);
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(bk, entityNumber);
			}
		});
		return true;
	}

	private Long yzjActInstGetExe(CommandContext ctx, HistoricActivityInstanceEntity yzjActInst) {
		// A joint-review record runs on its parent task's execution; without a parent task or with
		// the parent task missing, null is returned.
		Long parentTaskId = yzjActInst.getParentTaskId();
		if (WfUtils.isNotEmpty(parentTaskId)) {
			HistoricTaskInstanceEntity parentTask = ctx.getHistoricTaskInstanceEntityManager().findById(parentTaskId);
			return (parentTask == null) ? null : parentTask.getExecutionId();
		} else {
			return null;
		}
	}

	/** An arrival the join took into the execution withdrawn goes back, with its rows, to the execution waiting on it. */
	private void giveBackToWaitingExecution(HistoricActivityInstanceEntity arrival) {
		// Each execution whose current record is this arrival claims it, and that execution's open
		// rows are moved onto the record. The caller persists the record afterwards.
		for (ExecutionEntity own : executionMgr.findByQueryFilters(new QFilter[] {
				new QFilter("processInstanceId", "=", proInstId), new QFilter("currentActInstId", "=", arrival.getId())})) {
			arrival.setExecutionId(own.getId());
			for (HiUserActInstEntity row : hiUserMgr.findByQueryFilters(new QFilter[] {
					new QFilter("executionId", "=", own.getId()), new QFilter("endTime", "is null", null)})) {
				row.setCurrentActinstId(arrival.getId());
				row.setCurrentExecutionId(own.getId());
				hiUserMgr.update(row);
			}
		}
	}

	private void updateFlagAndFirstExecution(Map<String, Integer> curNodesDeleteNoOfArrived,
			Map<String, Long> curNodesJoinNodeExecutionIds,
			Map<String,Long> needVoteFirstExecutionActInstIds,
			Set<Long> deleteActInstIds, Set<Long> deleteHiUserActInstIds) {

		// Subtracts the arrivals taken back. With 3 arrived, taking back 2 leaves 1; taking back 3
		// reaches 0, and the count and first-entered execution are both removed.
		for (Map.Entry<String, Integer> entry : curNodesDeleteNoOfArrived.entrySet()) {
			String joinFlag = entry.getKey();

			int noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, proInst);

			noOfArrived = noOfArrived - entry.getValue();
			if (noOfArrived < 1) {
				ForkJoinUtils.removeNoOfArrived(joinFlag, proInst);
				ForkJoinUtils.removeFirstEnterJoinExecution(joinFlag, proInst);
			} else {
				ForkJoinUtils.setNoOfArrived(joinFlag, proInst, noOfArrived);
			}
		}

		// Rows currently held by the joins' first executions are read before the votes below
		// change those executions.
		QFilter currentExeFilter = new QFilter("currentExecutionId",
				"in", curNodesJoinNodeExecutionIds.values());
		QFilter proInstFilter = new QFilter("proInstId", "=",
				proInstId);
		QFilter endTimeFilter = new QFilter("endTime", "is null", null);
		List<HiUserActInstEntity> needUpdCurExeIds = hiUserMgr.findByQueryFilters(new QFilter[] {
				proInstFilter, currentExeFilter, endTimeFilter });
		// When a first-entered execution was taken back, each remaining arrival of those joins is
		// reopened and given back. The first one not itself removed becomes the new first
		// execution, the old one is deactivated, and the new one is activated below.
		if(!needVoteFirstExecutionActInstIds.isEmpty()){
			QFilter joinFilter = new QFilter("joinFlag", "in", needVoteFirstExecutionActInstIds.keySet());
			QFilter f = new QFilter("processInstanceId", "=", proInstId);
			List<HistoricActivityInstanceEntity> needUpdActInst = hisActivityManager.findByQueryFilters(new QFilter[]{f,joinFilter});
			Map<String,Long> newActiveExecutionMap = new HashMap<>();List<String> votedJoinFlags = new ArrayList<>(10);
			for(HistoricActivityInstanceEntity i : needUpdActInst){
				if(deleteActInstIds.contains(i.getId())){
					continue;
				}
				giveBackToWaitingExecution(i);
				String jf = i.getJoinFlag();
				Long oldExecutionId = (Long)ForkJoinUtils.getFirstEnterJoinExecution(jf,proInst);
				ExecutionEntity oldE;
				if(!needVoteFirstExecutionActInstIds.values().contains(i.getId())
				&& !votedJoinFlags.contains(jf)){//old first enter execution
					votedJoinFlags.add(jf);
					oldE = executionMgr.findById(oldExecutionId);
					oldE.setActive(false);
					newActiveExecutionMap.put(String.valueOf(oldExecutionId),i.getExecutionId());
					ForkJoinUtils.setFirstEnterJoinExecution(i.getJoinFlag(),proInst,i.getExecutionId());
				}

				i.setEndTime(null);
				i.setDurationInMillis(0L);
				hisActivityManager.update(i);
			}
			QFilter exeFilter = new QFilter("id", "in", newActiveExecutionMap.values());
			QFilter executionf = new QFilter("processInstanceId", "=", proInstId);
			List<ExecutionEntity> newActiveExe = executionMgr.findByQueryFilters(new QFilter[]{executionf,exeFilter});
			for(ExecutionEntity i : newActiveExe){
				i.setActive(true);
				executionMgr.update(i);
			}
		}else{
			// Otherwise the remaining arrivals of each counted join lose their task and are
			// reopened and given back.
			List<HistoricActivityInstanceEntity> needSetEndTimeNull = hisActivityManager
					.findByQueryFilters(new QFilter[]{
							new QFilter("joinFlag", "in", curNodesDeleteNoOfArrived.keySet()),
							new QFilter("processInstanceId", "=", proInstId)
					});
			for(HistoricActivityInstanceEntity i : needSetEndTimeNull){
				if(deleteActInstIds.contains(i.getId())){
					continue;
				}
				i.setTaskId(null);
				i.setEndTime(null);
				i.setDurationInMillis(0L);
				giveBackToWaitingExecution(i);
				hisActivityManager.update(i);
			}
		}


		// Each row held at a join's first execution is moved back to its first path entry on a
		// counted join. The execution is re-pointed there, the join record reopened, and the path
		// cut before that entry: a path [A, J, B] with J second becomes [A].
		for (HiUserActInstEntity i : needUpdCurExeIds) {
			if (deleteHiUserActInstIds.contains(i.getId())) {
				continue;
			}

			String pj = i.getPathJson();
			String pjson;
			if (WfUtils.isNotEmpty(pj)) {
				List<PathJson> pathjsons = SerializationUtils.fromJsonStringToList(pj,
						PathJson.class);

				int j = 0;
				boolean needSubPj = false;
				for (PathJson p : pathjsons) {
					j++;
					if (!WfUtils.isNotEmpty(p.getJoinFlag())
							|| !curNodesJoinNodeExecutionIds.containsKey(p.getJoinFlag())) {
						continue;
					}

					i.setCurrentActId(p.getNodeId());
					i.setCurrentActinstId(p.getActInstId());
					i.setCurrentExecutionId(p.getExecutionId());
					// back at the join, the row and its record are a waiting arrival's: with the flag, not left
					i.setJoinFlag(p.getJoinFlag());

					ExecutionEntity execution = executionMgr.findById(p.getExecutionId());
					execution.setCurrentActInstId(p.getActInstId());
					execution.setCurrentTask(null);
					execution.setCurrentTaskId(null);
					execution.setActivityId(p.getNodeId());

					HistoricActivityInstanceEntity hactinst =
							hisActivityManager.findById(p.getActInstId());
					hactinst.setEndTime(null);
					hactinst.setDurationInMillis(0L);
					hactinst.setTargetElementId(null);
					hisActivityManager.update(hactinst);
					// and the execution carries the join's name again, not that of the node it had gone on to
					execution.setActivityName(hactinst.getActivityName());

					Long fistEnterExe =
							(Long) ForkJoinUtils.getFirstEnterJoinExecution(p.getJoinFlag(), proInst);
					// Only the execution recorded as first to enter the join is made active again;
					// the others stay waiting.
					if (execution.getId().equals(fistEnterExe)) {
						execution.setActive(true);
					}

					FlowElement flowElement = process.getFlowElement(p.getNodeId());
					execution.setCurrentFlowElement(flowElement);

					executionMgr.update(execution);
					needSubPj = true;
					break;
				}

				if (needSubPj) {
					pjson = "";
					if (j > 1) {
						pjson = SerializationUtils.toJsonString(pathjsons.subList(0, j - 1));
					}
					i.setPathJson(pjson);
					hiUserMgr.update(i);
				}
			}
		}
	}

	private void updateDynParticipant(ExecutionEntity oldE, ExecutionEntity newE, HistoricActivityInstanceEntity i) {
		// Looks at arrivals of the same join from other executions in creation order; the first
		// whose execution holds a non-empty dynParticipant has it copied to newE. Otherwise
		// nothing changes.
		String joinFlag = i.getJoinFlag();
		Object dynParticipant;
        if (WfUtils.isNotEmpty(joinFlag)) {
            String selectFields = Context.getCommandContext().getHistoricActivityInstanceEntityManager().getSelectFields();
            QFilter proFilter = new QFilter("processInstanceId", "=", oldE.getProcessInstanceId());
            QFilter jfFilter = new QFilter("joinFlag", "=", joinFlag);
            List<HistoricActivityInstanceEntity> hisActs = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[]{proFilter, jfFilter}, selectFields, "createDate ASC");
            dynParticipant = "";

            for (HistoricActivityInstanceEntity a : hisActs) {
                if (!oldE.getId().equals(a.getExecutionId()) && !newE.getId().equals(a.getExecutionId())) {
                    Long eId = a.getExecutionId();
                    ExecutionEntity tmp = Context.getCommandContext().getExecutionEntityManager().findById(eId);
                    dynParticipant = tmp.getVariable("dynParticipant");
                    if (WfUtils.isNotEmptyString(dynParticipant)) {
                        newE.setVariable("dynParticipant", dynParticipant);
                        return;
                    }
                }
            }
        }

	}

	/**
	 * 撤回时恢复拆分节点的驳回key，需要注意拆分嵌套的情况
	 */
	public void recoveVariableCycleAndReject(String actId, CommandContext commandContext,
			List<HistoricActivityInstanceEntity> actInsts, String hisActId) {
		// Applies only to leavewhenallmeet forks whose pass type after an inner reject is reject.
		// With one current record, its latest fork must be this node and its fork structure must
		// differ from that of hisActId; more than one record does nothing.
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		FlowNode autoFNode = (FlowNode) process.getFlowElement(actId);
		//拆分 驳回走自己 忽略异常分支
		if ((autoFNode.getFork() != null) && autoFNode.getFork() && "leavewhenallmeet"
				.equals(autoFNode.getOutSet()) && "reject".equals(
				autoFNode.getPassTypeAfterInnerReject())) {
			if (!actInsts.isEmpty()) {
				if (actInsts.size() > 1) {
					return;
				}
				NodeForkJoinModel cm = models.get(actInsts.get(0).getActivityId());
				NodeForkJoinModel hisNodeModel = models.get(hisActId);
				if (!actId.equals(cm.getLatestForkNode())) {
					return;
				}
				if (hisNodeModel.getForkStructure().equals(cm.getForkStructure())) {
					return;
				}
			}
			String forkNodeId = autoFNode.getId();

			int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proInst);
			// The key is "<number>_<cycle>_forkRejectKey"; the newest historic value, if
			// non-empty, becomes the join's reject key again.
			String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkNodeId, proInst),
					cycle,
					"forkRejectKey");

			QFilter filter = new QFilter("processInstanceId",
					"=", proInstId);
			QFilter nameFilter = new QFilter("name", "=", key);
			HistoricVariableInstanceEntityManager hvme = commandContext
					.getHistoricVariableInstanceEntityManager();
			List<HistoricVariableInstanceEntity> hs = hvme.findByQueryFilters(
					new QFilter[] { filter, nameFilter }, hvme.getSelectFields(),
					"createdate desc");
			if ((hs != null) && !hs.isEmpty() && WfUtils.isNotEmptyString(hs.get(0).getValue())) {
				ForkJoinUtils.setJoinNodeRejectKey(forkNodeId, cycle, proInst,
						String.valueOf(hs.get(0).getValue()));
				logger.info(
						forkNodeId + "JoinNodeRejectKey已恢复：" + String.valueOf(hs.get(0).getValue()));
			}
		}
	}

	private boolean validateTaskCanwithdraw(Long proInstId, CommandContext commandContext) {
	    // A null argument falls back to the field proInstId.
	    if (WfUtils.isEmpty(proInstId)) {
	      proInstId = this.proInstId;
	    }

	    // With a business key, only the running, retrying and suspended checks apply, and the
	    // history and sub-process checks below are skipped. A key with no running instance passes.
	    if (WfUtils.isNotEmpty(businesskey))
	    {
	      List<ExecutionEntity> execs = this.executionMgr.findProcessInstanceByBusinessKey(businesskey);
	      if ((execs != null) && !execs.isEmpty()) {
	        if (!RuntimeUtil.isRetring(commandContext, businesskey))
	          if (!RuntimeUtil.isRunning(commandContext, businesskey))
	          {
	            if (ManagementConstants.SUSPENDED.getStateCode().equals(this.executionMgr.findProcessInstanceByBusinessKey(businesskey).get(0).getSuspensionState())) {
	              throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("流程已经挂起。", "UpgradeWithdrawTaskCmd_14", "bos-wf-engine") });
	            }
	            return true;
	          } 
	        throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("流程正在流转或者正在重试。", "UpgradeWithdrawTaskCmd_13", "bos-wf-engine") });
	      } else {
	        return true;
	      }
	    } else if ((RuntimeUtil.isRunning(commandContext, proInstId)) || (RuntimeUtil.isRetring(commandContext, proInstId))) {
	      throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("流程正在流转或者正在重试", "UpgradeWithdrawTaskCmd_13", "bos-wf-engine") });
	    }
	    
	    // Without a key, a missing or ended history, a suspended root, or a sub-process whose
	    // first step belongs to the parent refuses. Every path either throws or returns true.
	    HistoricProcessInstance hp = (HistoricProcessInstance)commandContext.getHistoricProcessInstanceEntityManager().findById(proInstId);
	    if (hp == null) {
	      throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("找不到对应流程", "UpgradeWithdrawTaskCmd_1", "bos-wf-engine") });
	    }
	    if (hp.getEndTime() != null) {
	      throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { WFMultiLangConstants.flowOverText() });
	    }
	    
      if (ManagementConstants.SUSPENDED.getStateCode().equals(commandContext.getExecutionEntityManager().findById(proInstId).getSuspensionState())) {
        throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("流程已经挂起", "UpgradeWithdrawTaskCmd_14", "bos-wf-engine") });
      }

      if (!this.calledByParentProcess) {
        if (WfUtils.isNotEmpty(hp.getSuperProcessInstanceId())) {
          String ret = validateSubProcessWithdraw(commandContext, hp);
          if (ret != null) {
            throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ret });
          }
        }
      }
	    return true;
	  }
	
	  private boolean withdrawSubProcess(CommandContext commandContext,  Long procInstId) {
		    // Set once a child execution is found, so failures after that point get the
		    // sub-process message.
		    boolean subProcess = false;
		    try {
		      ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
		      List<ExecutionEntity> executions = executionManager.findActiveExecutionsByProcessInstanceId(procInstId);
		      HistoricActivityInstanceEntityManager hisActInstManager = commandContext.getHistoricActivityInstanceEntityManager();
		      if (executions != null && !executions.isEmpty()) {
		        for (ExecutionEntity execution : executions) {
		          // Scope executions are skipped; a running business on a non-scope execution
		          // refuses. Only executions at a CallActivity have a child process to withdraw.
		          if (!execution.isScope()) {
		            if (RuntimeUtil.isBizRunning(commandContext, execution.getBusinessKey()))
		            {

		              throw new KDException(WFErrorCode.canNotWithdraw(), new Object[] { ResManager.loadKDString("子流程正在运行中", "UpgradeWithdrawTaskCmd_114", "bos-wf-engine") });
		            }
		            
		            FlowElement flowElement = execution.getCurrentFlowElement();
		            if (!(flowElement instanceof CallActivity)) {
		              logger.info(String.format("Current FlowFlement is not CallActivity! ActivityId: %s", new Object[] { flowElement.getId() }));
		            } else {
		              ExecutionEntity subProcessInstance = executionManager.findSubProcessInstanceBySuperExecutionId(execution.getId());
		              List<ExecutionEntity> subExecutions = executionManager.findActiveExecutionsByProcessInstanceId(subProcessInstance.getId());
		              if (subExecutions != null && !subExecutions.isEmpty()) {
		                BpmnModel subBpmnModel = null;
		                for (ExecutionEntity subExecution : subExecutions) {
		                  if (!subExecution.isScope()) {
		                    subProcess = true;
		                    Long subProcInstId = subExecution.getProcessInstanceId();
		                    if (subBpmnModel == null) {
		                      subBpmnModel = ProcessDefinitionUtil.getBpmnModel(subExecution.getProcessDefinitionId(), subProcInstId);
		                    }
		                    HistoricActivityInstanceEntity activityInstance = getFirstUserTaskActivityInstance(hisActInstManager, subBpmnModel.getMainProcess(), subProcInstId);
		                    if (activityInstance == null) {
		                      logger.info(String.format("Can not found first UserTask ActivityInstanceEntity! ProcInstId: %s", new Object[] { subProcInstId }));
		                    } else {
		                      // The nested command gets the child's first user task in task mode
		                      // and the child execution in execution mode. With neither, it gets
		                      // the execution, so one id is always set.
		                      Long subTaskId = this.hitaskId != null ? activityInstance.getTaskId() : null;
		                      Long subExecutionId = this.executionId != null ? subExecution.getId() : null;
		                      if (subExecutionId == null && subTaskId == null) {
		                        subExecutionId = subExecution.getId();
		                      }
		                      new UpgradeWithdrawTaskCmd(subExecutionId, subTaskId, true).execute(commandContext);
		                      // After the child is withdrawn, the call activity's own record and
		                      // its flow record are deleted, and only the first matching child
		                      // execution is handled.
		                      HistoricActivityInstanceEntity actInstEntity = hisActInstManager.findById(execution.getCurrentActInstId());
		                      hisActInstManager.delete(actInstEntity.getSourceElementId());
		                      hisActInstManager.delete(actInstEntity);
		                      break;
		                    } 
		                  } 
		                } 
		                // The parent's super execution is deleted once its child process has been
		                // handled.
		                executionManager.delete(subProcessInstance.getSuperExecutionId());
		              } else {
		                logger.info(String.format("Can not found subprocess execution! superExecutionId: %s", new Object[] { execution.getId() }));
		              }
		            } 
		          } 
		        } 
		        return true;
		      } 
		      
		    } catch (Exception e) {
		      if (subProcess) {
		        ErrorCode canNotWithdraw = WFErrorCode.canNotWithdraw();
		        String tip = e.getMessage();
		        if (tip != null) {
		          // The error code's message formatted with an empty argument is stripped from the
		          // child's text so the prefix is not repeated.
		          tip = tip.replace(String.format(canNotWithdraw.getMessage(), new Object[] { "" }), "");
		        }
		        logger.error(WfUtils.getExceptionStacktrace(e));
		        throw new KDException(canNotWithdraw, new Object[] { String.format(ResManager.loadKDString("撤回子流程失败， %s", "UpgradeWithdrawTaskCmd_107", "bos-wf-engine"), new Object[] { tip }) });
		      } 
		      throw e;
		    } 
		    
		    return true;
	  }
	
	  private String validateSubProcessWithdraw(CommandContext commandContext, HistoricProcessInstance processInstance) {
		    // Returns a message when the withdraw targets the child process's first user task, or
		    // when the execution's node was reached straight from the start event; otherwise null.
		    BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(), processInstance.getId());
		    if (WfUtils.isNotEmpty(hitaskId)) {
		      HistoricActivityInstanceEntity activityInstance = getFirstUserTaskActivityInstance(commandContext.getHistoricActivityInstanceEntityManager(), bpmnModel.getMainProcess(), processInstance.getId());
		      if (activityInstance != null && hitaskId.equals(activityInstance.getTaskId())) {
		        return ResManager.loadKDString("存在父流程，只能在父流程撤回任务。", "UpgradeWithdrawTaskCmd_106", "bos-wf-engine");
		      }
		    } else if (WfUtils.isNotEmpty(executionId)) {
		      ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(this.executionId);
		      List<HiUserActInstEntity> hiUserActInsts = commandContext.getHiUserActInstEntityManager().findByActivityIdAndProinstId(execution.getCurrentActivityId(), execution.getProcessInstanceId());
		      if (hiUserActInsts != null && !hiUserActInsts.isEmpty()) {
		        HiUserActInstEntity manualTaskActInst = hiUserActInsts.get(0);
		        List<StartEvent> startEvents = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class);
		        if (startEvents != null && !startEvents.isEmpty() && startEvents.get(0).getId().equals(manualTaskActInst.getLastUserNodeActId())) {
		          return ResManager.loadKDString("存在父流程，只能在父流程撤销流程。", "UpgradeWithdrawTaskCmd_110", "bos-wf-engine");
		        }
		      } 
		    } 
		    return null;
	}

  private HistoricActivityInstanceEntity getFirstUserTaskActivityInstance(HistoricActivityInstanceEntityManager hisActInstManager, Process process, Long procInstId) {
    // The record with the highest step is the latest visit of the first user task.
    UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
    EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = hisActInstManager.createQueryBuilder()
      .addFilter("processInstanceId", procInstId)
      .addFilter("activityId", firstUserTask.getId())
      .orderBy(String.format("%s DESC", new Object[] { "step" }));
    List<HistoricActivityInstanceEntity> activityInstances = hisActInstManager.findByQueryBuilder(queryBuilder);
    if ((activityInstances != null) && !activityInstances.isEmpty()) {
      return activityInstances.get(0);
    }
    logger.info(String.format("Can not found first UserTask ActivityInstanceEntity! ActivityId: %s", new Object[] { firstUserTask.getId() }));
    return null;
	}

	public static void deleteToDoMsg(CommandContext commandContext, TaskEntity task) {
		// A null task is ignored; to-dos are removed and withdraw messages sent only when the task
		// has identity links.
		if (task == null) {
			return;
		}
		Long taskId = task.getId();
		List<IdentityLinkEntity> identityLinks = commandContext
				.getIdentityLinkEntityManager().findIdentityLinksByTaskIds(new Long[]{taskId});
		List<Long> userIds = new ArrayList<>(identityLinks.size());
		for (IdentityLinkEntity iden : identityLinks) {
			userIds.add(iden.getUserId());
		}
		if (!userIds.isEmpty()) {
			commandContext.getMessageService().deleteToDo(taskId, userIds);
			sendWithdrawMsg(commandContext, task, userIds);
		}
	}

	protected void executeWithdrawExecutionListeners(CommandContext commandContext,
			ExecutionEntity execution, String eventType, String operationName,String flowNodeId,
			Long actInstId) {

		// The execution must be non-null, because its definition and instance ids locate the
		// process and node for the listeners.
		Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(),execution.getProcessInstanceId());

		FlowNode flowNode = (FlowNode) process.getFlowElement(flowNodeId);
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
		.executeWithdrawExecutionListeners(flowNode, execution, eventType, operationName, actInstId);
	}

	private void executeWithdrawTaskListeners(Long executionId) {
		CommandContext commandContext = Context.getCommandContext();
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		// Runs the task's withdraw listeners with the complete event on the execution's current
		// task.
		commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
		.executeWithdrawTaskListeners(execution.getCurrentTask(), "complete");
	}

	private void withdrawAutoOperation(HistoricActivityInstanceEntity hisActInst) {
		// Joint-review records use their parent task's execution; otherwise the record's own
		// execution is used.
		Long exeId = yzjActInstGetExe(Context.getCommandContext(), hisActInst);
		if (WfUtils.isEmpty(exeId)) {
			exeId = hisActInst.getExecutionId();
		}
		
		ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(exeId);
		if (null != execution) {
			execution.setCurrentActInstId(hisActInst.getId());
			execution.setCurrentTask(null);
			execution.setActivityId(hisActInst.getActivityId());
   
			Process process = ProcessDefinitionUtil.getProcess(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
			FlowElement flowElement = process.getFlowElement(hisActInst.getActivityId());
			// Only AutoTask nodes rerun their external interface; the withdraw flag is passed as
			// true.
			if (flowElement instanceof AutoTask) {
				AutoTask autoTask = (AutoTask) flowElement;
				execution.setCurrentFlowElement(autoTask);
				AutoTaskUtil.executeExternalInterface(autoTask, execution, true);
			}
		}
	}

	protected void executeBoundaryEvents(Collection<BoundaryEvent> boundaryEvents, ExecutionEntity execution,
			CommandContext commandContext) {

		for (BoundaryEvent boundaryEvent : boundaryEvents) {

			// Each boundary event with definitions, other than a compensation event, gets a new
			// child execution and has its behavior run on it.
			if (!CollectionUtil.isEmpty(boundaryEvent.getEventDefinitions())
					&& !(boundaryEvent.getEventDefinitions().get(0) instanceof CompensateEventDefinition)) {
	
				ExecutionEntity childExecutionEntity = commandContext.getExecutionEntityManager()
						.createChildExecution(execution);
				childExecutionEntity.setParentId(execution.getId());
				childExecutionEntity.setCurrentFlowElement(boundaryEvent);
				childExecutionEntity.setScope(false);
	
				ActivityBehavior boundaryEventBehavior = (ActivityBehavior) boundaryEvent.getBehavior();
				logger.debug(String.format("Executing boundary event activityBehavior %s with execution %s",
						boundaryEventBehavior.getClass(), childExecutionEntity.getId()));
	
				boundaryEventBehavior.execute(childExecutionEntity);
			}
		}
	}

	protected void cleanupExecutions(FlowElement currentFlowElement, ExecutionEntity execution,
			CommandContext commandContext) {

		// Child executions of the node are deleted, except those currently at a cancel boundary
		// event.
		if (currentFlowElement instanceof Activity) {

			Activity activity = (Activity) currentFlowElement;
			if (CollectionUtil.isNotEmpty(activity.getBoundaryEvents())) {
				List<String> notToDeleteEvents = new ArrayList<>();

				for (BoundaryEvent event : activity.getBoundaryEvents()) {
					if (CollectionUtil.isNotEmpty(event.getEventDefinitions())
							&& event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
						notToDeleteEvents.add(event.getId());
					}
				}

				Collection<ExecutionEntity> childExecutions = commandContext
						.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getId());

				for (ExecutionEntity childExecution : childExecutions) {
					if (childExecution.getCurrentFlowElement() == null ||
							!notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
							commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(childExecution,
									null, false);
					}
				}
			}
		}
	}

	private boolean validateCanWithdraw(Long executionId) {
		CommandContext commandContext = Context.getCommandContext();
		// The execution's current task must exist and be a UserTask; the can-withdraw listeners
		// decide.
		ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
		TaskEntity taskEntity = execution.getCurrentTask();
		Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(),
				taskEntity.getProcessInstanceId());
		FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
		
		UserTask userTask = (UserTask) flowElement;
		return commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
				.executeCanWithdrawListeners(userTask, taskEntity);
	}

	private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();

        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");

        // The owner is the request's user id, parsed as a long, not the userId field.
        Long userId = Long.parseLong(RequestContext.get().getUserId());

        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}

	private Long getHitaskId(Long executionId2) {
		// Filters by proInstId and sorts by step ascending, so the earliest user task is picked;
		// no such task refuses the withdraw.
		QFilter filter1 = new QFilter("processInstanceId", "=", proInstId); 
		QFilter filter2 = new QFilter("activityType", "=", "UserTask"); 
		QFilter[] filters = {filter1, filter2};
		EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = hisActivityManager.createQueryBuilder().addFilters(filters);
		queryBuilder.orderBy("step");
		List<HistoricActivityInstanceEntity> historicActivityInstanceList = hisActivityManager.findByQueryBuilder(queryBuilder);
		if (historicActivityInstanceList != null && !historicActivityInstanceList.isEmpty()) {
			return historicActivityInstanceList.get(0).getTaskId();
		} else {
			throw new KDBizException(ResManager.loadKDString("无该任务，请确定后撤回", "UpgradeWithdrawTaskCmd_XXX", "bos-wf-engine"));
		}
	}
}
