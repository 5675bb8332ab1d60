/*
 * Adds an after-sign to the task the current user is handling, by building an add-sign-after
 * dynamic process on the task's current node. execute runs the inherited task checks and returns
 * their message instead of throwing, then writes an operation log and finds the task's execution.
 * If an add-sign-after already exists for the current activity instance, it is cleared and built
 * again with the new AddSignInfo, so repeating the action replaces the earlier one. It ends by
 * dropping a reject-to-fork flag and firing an AfterAddAssignEvent.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.dynprocess.DynProcessProcessorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 加签模式：后加签
 * 
 */
public class TaskAddSignAfterCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	private Long taskId;

	/**
	 * The constructor always overwrites this default, so callers must pass a non-null AddSignInfo.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignAfterCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
		super();
		this.processInstanceId = processInstanceId;
		this.taskId = taskId;
		this.addSignInfo = addSignInfo;
	}

	/*
	 * @see
	 * kd.bos.workflow.engine.impl.interceptor.Command#execute(kd.bos.workflow
	 * .engine.impl.interceptor.CommandContext)
	 */
	@Override
	public String execute(CommandContext commandContext) {

		// A non-empty message becomes the command result, so callers tell failure from success by
		// comparing against "addsignsucces".
		String result = this.validate(commandContext, this.processInstanceId, this.taskId, this.addSignInfo.getAddSignType());

		if (WfUtils.isNotEmpty(result)) {
			return result;
		}

		// The log is written before the execution is read, and it is tied to this taskId.
		saveOperationLog(commandContext, taskId);

		// 1.2先获取到当前执行到的节点
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
		
		QFilter qInstanceId = new QFilter("processinstanceid", "=", execution.getProcessInstanceId());
		QFilter qActityId = new QFilter("activityid", "=", execution.getActivityId());
		// The filter is scoped to the current activity instance, so an add-sign made on an earlier
		// visit to the same node does not count as a repeat.
		QFilter qActInstId = new QFilter("activityinstanceid", "=", execution.getCurrentActInstId());
		QFilter qType = new QFilter("type", "=", "addsignafter");
		QFilter[] qFilters = new QFilter[] { qActityId, qActInstId, qType, qInstanceId };
		List<DynamicResourceEntity> dynamicResourceEntities = commandContext.getDynamicResourceEntityManager()
				.findByQueryFilters(qFilters);
		
		// 重复加签，则清除之前的动态流程
		if (dynamicResourceEntities != null && !dynamicResourceEntities.isEmpty()) {
			DynProcessProcessorHelper.clearDynProcess(execution, "addsignafter");
		}
		
		// 1.3构建一个后加签动态流程
		execution.setVariable("addsigninfo", SerializationUtils.toJsonString(this.addSignInfo));
		DynProcessProcessorHelper.createDynProcess(execution, (FlowNode) execution.getCurrentFlowElement(),
				"addsignafter", new HashMap<String, Object>());
		//清除退回到forkinner标识
		String key = String.format("%s_%s", execution.getCurrentActivityId(),
				"rejectToForkInnerAndSkip");
		execution.getProcessInstance().removeVariable(key);

		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("currentNodeId", execution.getActivityId());
		// The message map is passed in its Map.toString form, for example "{zh_CN=...}".
		jsonMap.put("addSignMsg", this.addSignInfo.getAddSingMsg().toString());

		// 记录后加签事件。
		new EventTriggerCmd("AfterAddAssignEvent", execution, jsonMap).execute(commandContext);
		return "addsignsucces";
	}

	/**
	 * 获取加签信息
	 * 
	 * @param addSingMsg
	 * @return
	 */
	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {
		// Only zh_CN, zh_TW and en_US are copied; a missing key yields null for that language, and
		// a null map throws, which stops execute at the logging step.
		LocaleString localeString = new LocaleString();
		localeString.put(Lang.zh_CN.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_CN.name())));
		localeString.put(Lang.zh_TW.name(), getAddSignMsgStr(addSingMsg.get(Lang.zh_TW.name())));
		localeString.put(Lang.en_US.name(), getAddSignMsgStr(addSingMsg.get(Lang.en_US.name())));
		return localeString;
	}

	/**
	 * 获取加签信息
	 * 
	 * @param addSignMsgStr
	 * @return
	 */
	private String getAddSignMsgStr(String addSignMsgStr) {
		if (WfUtils.isEmpty(addSignMsgStr)) {
			return null;
		}
		// Keeps the text after the first colon, or the whole string when there is none:
		// "note:please check" becomes "please check".
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	/**
	 * 保存后加操作日志 记录操作日志
	 *
	 * @param taskId
	 *            任务ID
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog;
		operationLog = new OperationLogEntityImpl();

		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		// Unlike the admin variant, this log is tied to the task and carries no activity name or
		// process instance id.
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("addsign");

		// The request user id is parsed from its string form; a non-numeric id throws
		// NumberFormatException.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(getAddSignMsg(this.addSignInfo.getAddSingMsg()));
		operationLog.setNote(
				WfUtils.getPromptWordLocaleString("后加签", "TaskAddSignAfterCmd_0", "bos-wf-engine")
		);
		WfOperationLogUtil.recordOperationLog(commandContext,operationLog);
	}

}
