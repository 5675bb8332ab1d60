/*
 * Builds the multilingual "present assignee" text for a process instance and stores it on the
 * instance's records. calculateValue scans the instance's active child executions, or the ones
 * recorded for a withdrawal. For each node it collects the activity name with its assignees,
 * merging the split parts of yunzhijia tasks into one entry, and joins all entries with ；. The
 * result is serialized to JSON for the base class's lock and queue handling. insertToDB
 * deserializes it, truncates it and writes it to every historic task, the process instance, the
 * calling execution in a parent process and the comments on those tasks.
 */
package kd.bos.workflow.util.concurrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class HiTaskPresentAssigneeUpdater extends AbstractConcurrentInfoHandler {
	private static final Integer BATCHCOUNT = 500;
	private static Log logger = LogFactory.getLog(HiTaskPresentAssigneeUpdater.class);

	public HiTaskPresentAssigneeUpdater(String cacheInfo, ExecutionEntity execution, Map<String, Object> params) {
		super(cacheInfo, execution, params);
	}

	@Override
	public String calculateValue(CommandContext commandContext) {
		ILocaleString presentAssigen = null;
		// A missing iswithdraw parameter counts as false.
		Boolean isWithdraw = params.get("iswithdraw") != null ? (Boolean) params.get("iswithdraw") : Boolean.FALSE;
		// An ended or terminated instance that is not being withdrawn shows only the execution's
		// activity name; "terminate" matches in any case, "end" only exactly.
		if (!isWithdraw && ("end".equals(execution.getEventName()) || "terminate".equalsIgnoreCase(execution.getEventName()))) {
			presentAssigen = execution.getActivityName();
		} else {
			Long rootProInstId = execution.getProcessInstanceId();
			ExecutionEntityManager executionMgr = commandContext.getExecutionEntityManager();
			// Executions recorded for a withdrawal take precedence; otherwise every child
			// execution of the process instance is scanned.
			List<ExecutionEntity> execEntityList = commandContext.getWithdrawExes();
			if (execEntityList == null || execEntityList.isEmpty()) {
				execEntityList = executionMgr.findChildExecutionsByProcessInstanceId(rootProInstId);
			}
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessInstance().getProcessDefinitionId(), rootProInstId);
			kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
			List<ILocaleString> currentAssigenList = new ArrayList<>();
			// yunzhijiaTasks maps a parent's current task id to the list index of its combined
			// entry; flowElementIds records nodes already listed.
			Map<Long, Integer> yunzhijiaTasks = new HashMap<>();
			Map<String, String> flowElementIds = new HashMap<>(execEntityList.size());
			for (ExecutionEntity exec : execEntityList) {
				// Scope executions and inactive executions are skipped.
				if (exec.isScope() || !exec.isActive()) {
					continue;
				}
				FlowElement flowElement = null;
				// 当前执行实例直接取其当前节点
				if (execution.getCurrentFlowElement() instanceof FlowNode && !(execution.getCurrentFlowElement() instanceof BoundaryEvent)
						&& (execution.getId()).equals(exec.getId())) {
					// For the execution that triggered this handler, its current flow node is used
					// as it is, even without a name; boundary events go through the lookup below
					// instead.
					flowElement = execution.getCurrentFlowElement();
				} else {
					// Other executions are resolved by activity id in the main process. Boundary
					// events are skipped, the execution's own current element is the fallback, and
					// only elements with a name are kept.
					FlowElement elem = process.getFlowElement(exec.getActivityId(), true);
					if (elem instanceof BoundaryEvent) {
						continue;
					}
					if (elem == null && exec.getCurrentFlowElement() != null) {
						elem = exec.getCurrentFlowElement();
					}
					if (elem != null && WfUtils.isNotEmpty(elem.getName())) {
						flowElement = elem;
					}
				}
				if (flowElement != null) {
					// 云组合任务，会拆成多个任务，所以可能存在多个任务流程实例ID一样
					if (!BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType())
							&& flowElementIds.containsKey(flowElement.getId())) {
						// A node already listed is skipped so that parallel executions at one node
						// appear once. Yunzhijia tasks are exempt, because one task is split into
						// several executions whose entries are merged in getCurrentAssigenByTask.
						continue;
					}
					flowElementIds.put(flowElement.getId(), flowElement.getId());
					// 获取当前处理人的名称与当前节点名称的拼接
					if (flowElement instanceof UserTask) {
						ILocaleString currentAssigen = getCurrentAssigenByTask(commandContext, flowElement, exec, yunzhijiaTasks,
								currentAssigenList, params, isWithdraw);
						// A blank or null result is not appended; null comes back for a yunzhijia
						// part that was merged into an existing entry.
						if (StringUtils.isNotBlank(currentAssigen)) {
							currentAssigenList.add(currentAssigen);
						}
					} else if (flowElement instanceof CallActivity) {// 子流程
						// A subprocess shows its activity name, or the parent's when empty,
						// followed by the execution's present assignee in parentheses.
						ILocaleString callActivityName = WfMultiLangUtils.jointILocaleString(
								WfUtils.isEmpty(exec.getActivityName()) ? exec.getParent().getActivityName() : exec.getActivityName(),
								exec.getPresentAssignee(), "(", null, ")");
						currentAssigenList.add(callActivityName);
					} else {
						currentAssigenList.add(exec.getActivityName());
					}
				}
			}
			presentAssigen = jointActivityNameAndAssigen(currentAssigenList);
		}
		logger.info("calculateValue_presentAssigen_2:" + SerializationUtils.toJsonString(presentAssigen));
		// The result is serialized to JSON because the base class queues and passes values as
		// strings.
		return SerializationUtils.toJsonString(presentAssigen);
	}

	@Override
	public void insertToDB(String value, CommandContext commandContext) {
		Long processInstanceId = execution.getProcessInstanceId();
		if (StringUtils.isNotBlank(processInstanceId)) {
			ILocaleString presentAssignee = SerializationUtils.fromJsonString(value, LocaleString.class);
			// An empty value leaves the stored data unchanged.
			if (WfUtils.isEmpty(presentAssignee)) {
				return;
			}
			logger.info("insertToDB_presentAssigen:" + value);
			HistoricTaskInstanceEntityManager hitaskMgr = commandContext.getHistoricTaskInstanceEntityManager();
			QFilter filter = new QFilter("processinstanceid", "=", processInstanceId);
			List<HistoricTaskInstanceEntity> hiTasks = hitaskMgr.findByQueryFilters(new QFilter[]{filter});
			ILocaleString presentAssigneeForComment = new LocaleString();
			// Each language value is cut to 2000 characters for tasks and executions and to 1000
			// for comments; a 2500-character value is stored as its first 2000 and its first 1000
			// characters.
			for (Map.Entry<String, String> entry : presentAssignee.entrySet()) {
				presentAssignee.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 2000));
				// 批注截取前1000个字符
				presentAssigneeForComment.setItem(entry.getKey(), StringUtils.substring(entry.getValue(), 0, 1000));
			}
			int len =hiTasks.size();
			// Every historic task of the process instance receives the same text.
			for (int i = 0; i <len; i++) {
				HistoricTaskInstanceEntity hitaskInst = hiTasks.get(i);
				hitaskInst.setPresentAssignee(presentAssignee);
				hitaskMgr.update(hitaskInst);
			}
			ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
			ExecutionEntity procInst = executionEntityManager.findById(processInstanceId);
			if (procInst != null) {
				procInst.setPresentAssignee(presentAssignee);
				executionEntityManager.update(procInst);
				// When this instance was called from a parent process, the calling execution gets
				// the same text, and updatePresentAssignee is then run for that execution.
				if(procInst.getSuperExecution() != null){
					procInst.getSuperExecution().setPresentAssignee(presentAssignee);
					executionEntityManager.update(procInst.getSuperExecution());
					ConcurrentDataUpdateUtil.updatePresentAssignee(procInst.getSuperExecution(), commandContext, null);
				}
			}

			// 批注表更新presentAssignee
			CommentEntityManager commentEntityManager = commandContext.getCommentEntityManager();
			// Comments are matched by the ids of the same historic tasks loaded above.
			QFilter f = new QFilter("taskid", "in", hiTasks.stream().map(e -> e.getId()).collect(Collectors.toList()));
			List<CommentEntity> hiComments = commentEntityManager.findByQueryFilters(new QFilter[]{f});
			hiComments.forEach(hiComment -> {
				hiComment.setPresentAssignee(presentAssigneeForComment);
				commentEntityManager.update(hiComment);
			});
		}
	}

	/**
	 * 根据任务获取当前处理人名称信息
	 *
	 * @param commandContext
	 * @param flowElement
	 * @param exec
	 * @param yunzhijiaTasks
	 *            云组合任务的<parentId,执行步骤列表中的Index>
	 * @param currentAssigenList
	 * @param param
	 * @param isWithdraw
	 * @return 若为云组合任务，只有第一次计算返回流程，其余更新当前处理人后，返回null
	 */
	private static ILocaleString getCurrentAssigenByTask(CommandContext commandContext, FlowElement flowElement, ExecutionEntity exec,
			Map<Long, Integer> yunzhijiaTasks, List<ILocaleString> currentAssigenList, Map<String, Object> param, Boolean isWithdraw) {
		ILocaleString assigen = new LocaleString();
		ILocaleString activityName = exec.getActivityName();
		// The display setting decides between formatted and plain user names for all names below.
		boolean userDisplaySetting = WfConfigurationUtil.isDisplaySetting();
		if (exec.getCurrentTask() != null) {
			// 发起后，第一个任务未处理时，取发起人信息
			if (BpmnModelUtil.isFirstNodeByModel((UserTask) flowElement) && exec.getCurrentTask().getIdentityLinks().isEmpty()) {
				// The first node whose task has no identity links shows the starter's name and
				// returns before the yunzhijia handling.
				assigen = userDisplaySetting ? exec.getCurrentTask().getStartNameFormat() : exec.getCurrentTask().getStartName();
				return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
			}
			// On withdrawal the links come from history; links that have a trust name are left
			// out, and the names are joined with ，.
			if (isWithdraw) {
				List<HistoricIdentityLinkEntity> hiIdentityLinks = commandContext.getHistoricIdentityLinkEntityManager()
						.findHistoricIdentityLinksByTaskId(exec.getCurrentTaskId());
				for (int i = 0; i < hiIdentityLinks.size(); i++) {
					HistoricIdentityLinkEntity identityLinkEntity = hiIdentityLinks.get(i);
					if (WfUtils.isEmpty(identityLinkEntity.getTrustName())) {
						if (userDisplaySetting) {
							assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserNameFormatter(), "，");
						} else {
							assigen = WfMultiLangUtils.jointILocaleString(assigen, identityLinkEntity.getUserName(), "，");
						}
					}
				}
			} else {
				// 避免在同一个线程，提交当前任务，直接获取到当前任务处理人已经删除的问题
				List<IdentityLinkEntity> identityLinks = null;
				// Links are reloaded through the manager only when params holds this task's id
				// under the id's string form, for example key "123" with the Long 123 as value.
				if (exec.getCurrentTaskId() != null && exec.getCurrentTaskId().equals(param.get(String.valueOf(exec.getCurrentTaskId())))) {
					identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(exec.getCurrentTaskId());
				} else {
					identityLinks = exec.getCurrentTask().getIdentityLinks();
				}
				for (int i = 0; i < identityLinks.size(); i++) {
					IdentityLinkEntity identityLinkEntity = identityLinks.get(i);
					// Trusted links and coordinate links do not count as assignees; the first
					// remaining name starts the text and later ones are joined with ，.
					if (!WfUtils.isEmpty(identityLinkEntity.getTrustName()) || "coordinate".equals(identityLinkEntity.getType())) {
						continue;
					}
					ILocaleString taskAssigen = getAssigen(identityLinkEntity, userDisplaySetting);
					if (WfUtils.isEmpty(assigen)) {
						assigen = taskAssigen;
					} else {
						assigen = WfMultiLangUtils.jointILocaleString(assigen, taskAssigen, "，");
					}
				}
			}
		}
		// The parts of a split yunzhijia task share their parent's current task. The first part
		// shows the parent's activity name and records the size of the list, which is the index
		// its entry takes when the caller appends it. Each later part merges its assignees into
		// that entry and returns null.
		if (BpmnModelUtil.instanceofYunzhijiaTask(flowElement.getType()) && exec.getParent().getCurrentTask() != null) {
			if (StringUtils.isNotBlank(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()))) {
				// 记录云组合任务处理人
				currentAssigenList.set(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId()),
						joinYunzhijiaTaskPresentAssigne(currentAssigenList.get(yunzhijiaTasks.get(exec.getParent().getCurrentTaskId())), assigen));
				return null;
			} else {
				activityName = exec.getParent().getActivityName();
				yunzhijiaTasks.put(exec.getParent().getCurrentTaskId(), currentAssigenList.size());
			}
		}
		return WfMultiLangUtils.jointILocaleString(activityName, assigen, "／");
	}

	/**
	 * 拼接云组合任务的当前处理人
	 *
	 * @param taskPresentAssigen
	 * @param assigen
	 * @return
	 */
	private static ILocaleString joinYunzhijiaTaskPresentAssigne(ILocaleString taskPresentAssigen, ILocaleString assigen) {
		// With nothing to add, the existing entry is kept.
		if (WfUtils.isEmpty(assigen)) {
			return taskPresentAssigen;
		}
		// 云组合任务的情况下需要追加
		ILocaleString newStr = new LocaleString();
		for (Lang lang : WfUtils.getSupportLangs()) {
			String lan = lang.toString();
			// For each supported language a missing translation falls back to toString. The first
			// merge adds ／ after the activity name: Review plus A gives Review／A, and adding B
			// then gives Review／A，B.
			String oldAssigne = WfUtils.isEmpty(taskPresentAssigen.get(lan)) ? taskPresentAssigen.toString() : taskPresentAssigen.get(lan);
			String newAssigne = WfUtils.isEmpty(assigen.get(lan)) ? assigen.toString() : assigen.get(lan);
			// 增加流程名称后，如～审批人A，审批人B2／审批人A，审批人C2
			if (!oldAssigne.contains("／")) {
				oldAssigne = new StringBuilder(oldAssigne).append("／").toString();
				newStr.setItem(lan, String.format("%s%s", oldAssigne, newAssigne));
			} else {
				newStr.setItem(lan, String.format("%s%s%s", oldAssigne, "，", newAssigne));
			}
		}
		return newStr;
	}

	private static ILocaleString getAssigen(IdentityLinkEntity identityLinkEntity, boolean isDisplaySetting) {
		if (isDisplaySetting) {
			return identityLinkEntity.getUserNameFormatter();
		}
		return identityLinkEntity.getUserName();
	}

	/**
	 * 拼接任务名称
	 * 
	 * @param currentAssigenList
	 * @return
	 */
	private static ILocaleString jointActivityNameAndAssigen(List<ILocaleString> currentAssigenList) {
		// While the text is still blank, each entry replaces it, so the first non-blank entry
		// starts the text and each later one is joined with ；; an empty list gives an empty
		// LocaleString.
		ILocaleString currentAssigen = new LocaleString();
		for (int i = 0; i < currentAssigenList.size(); i++) {
			if (StringUtils.isBlank(currentAssigen)) {
				currentAssigen = currentAssigenList.get(i);
			} else {
				currentAssigen = WfMultiLangUtils.jointILocaleString(currentAssigen, currentAssigenList.get(i), "；");
			}
		}
		return currentAssigen;
	}
}
