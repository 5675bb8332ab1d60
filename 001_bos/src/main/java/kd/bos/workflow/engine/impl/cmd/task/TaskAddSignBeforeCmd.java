/*
 * Adds a before-sign to the current user's task by skipping the task and continuing the flow
 * through SkipTaskAndContinueCmd with an add-sign-before dynamic type. execute validates, writes
 * an operation log and resets two execution flags. It then hands the serialized AddSignInfo and
 * the "addsignbefore" type to the skip command. After the skip it notifies the invited signers
 * when configuration allows, and fires an AfterAddBeforeAssignEvent. getAddSignMsg and
 * getAddSignMsgStr shape the per-language add-sign note that both the log and the message use.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 加签模式：前加签
 *
 */
public class TaskAddSignBeforeCmd extends TaskAddSignValidate implements Command<String>, Serializable {

	private static final long serialVersionUID = 1L;

	private Long processInstanceId;

	private Long taskId;

	/**
	 * The constructor always overwrites this default, so callers must pass a non-null AddSignInfo.
	 */
	private AddSignInfo addSignInfo = new AddSignInfo();

	public TaskAddSignBeforeCmd(Long processInstanceId, Long taskId, AddSignInfo addSignInfo) {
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

		// 1.校验合法性
		String result = validate(commandContext, processInstanceId, taskId, addSignInfo.getAddSignType());

		// Validation failures are returned as the command result rather than thrown, and nothing
		// is logged in that case.
		if (WfUtils.isNotEmpty(result)) {
			return result;
		}

		saveOperationLog(commandContext, taskId);

		// 1.2先获取到当前执行到的节点
		ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
        // Only a local value of "start" is changed to "jump" before the skip; any other value is
        // left as it is.
        String lastUserNode =(String)execution.getVariableLocal( "lastUserDealNode");
        if(WfUtils.isNotEmpty(lastUserNode)&&"start".equals(lastUserNode)){//上一个节点是“开始”
        	execution.setVariableLocal("lastUserDealNode","jump");
        }
		// 1.3 跳转到当前审批人节点，创建动态流程
		Object rejectBackToNode = execution.getVariable("rejectBackToNode");
		// Only the exact string "true" matches, because equals compares against a String, so a
		// Boolean true would not match. A matching flag is set to "false" before the skip runs.
		boolean isRejectBackToNode = rejectBackToNode != null && "true".equals(rejectBackToNode);
		if(isRejectBackToNode) {
			execution.setVariable("rejectBackToNode", "false");
		}
		// These variables carry the add-sign data into SkipTaskAndContinueCmd. dynType uses the
		// same kind of type string that the after-sign commands pass to createDynProcess.
		Map<String, Object> variables = new HashMap<>();
		variables.put("addsigninfo", SerializationUtils.toJsonString(addSignInfo));
		variables.put("dynType", "addsignbefore");
		// The current request user is passed to the skip command; the id string must be numeric.
		Long curUserId = Long.valueOf(RequestContext.get().getUserId());
		new SkipTaskAndContinueCmd(execution,curUserId, variables, false).execute(commandContext);
		
		//消息通知，发给加签人
		sendMessageToAddSingers(this.addSignInfo, execution, commandContext);
		
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("currentNodeId", execution.getActivityId());
		// The message map is passed in its Map.toString form.
		jsonMap.put("addSignMsg", this.addSignInfo.getAddSingMsg().toString());

		// 记录前加签事件。
		new EventTriggerCmd("AfterAddBeforeAssignEvent", execution, jsonMap).execute(commandContext);

		return "addsignsucces";
	}

	/**
	 * 给加签人发送消息
	 * 
	 * @param addSignInfo
	 * @param execution
	 */
	private void sendMessageToAddSingers(AddSignInfo addSignInfo, ExecutionEntity execution, CommandContext commandContext) {
		// When this configuration switch is off, nothing is sent and no message content is built.
		boolean sendable = WfConfigurationUtil.needPreAddSignMsg();
		if (!sendable) {
			return;
		}
		
		List<Long> userIds = addSignInfo.getUserIds();
		// A null or empty signer list sends nothing.
		if (userIds == null || userIds.isEmpty()) {
			return;
		}

		// 依次处理时只通知第一个加签人
		if ("seq".equals(addSignInfo.getAddSignDealType())) {
			List<Long> newUserIds = new ArrayList<Long>();
			newUserIds.add(userIds.get(0));
			userIds = newUserIds;
		}

		// Built once, then read for each of the three languages below.
		LocaleString addSignMsg = getAddSignMsg(addSignInfo.getAddSingMsg());
		ILocaleString entraBillName = execution.getEntraBillName();
		String currentUserId = RequestContext.get().getUserId();
		ILocaleString currentUserName = WfUtils.findUserName(Long.valueOf(currentUserId));
		
		ILocaleString contentValue = WfUtils.getPromptWordLocaleString("加签：%s","TaskAddSignBeforeCmd_3", 
				"bos-wf-engine");
		
		// Each language's title pattern is filled with the bill name in the same language, and the
		// three results are merged into one multi-language value.
		String zhValue = String.format(contentValue.getLocaleValue_zh_CN(), WfUtils.getEmptyStringValue(entraBillName, Lang.zh_CN.toString()));
		String twValue = String.format(contentValue.getLocaleValue_zh_TW(), WfUtils.getEmptyStringValue(entraBillName, Lang.zh_TW.toString()));
		String enValue = String.format(contentValue.getLocaleValue_en(), WfUtils.getEmptyStringValue(entraBillName, Lang.en_US.toString()));
		ILocaleString content = WfUtils.getMultiLangValue(zhValue, twValue, enValue);

		ILocaleString preContentDetail = WfUtils.getPromptWordLocaleString(
				"加签人：%1$s 加签说明：%2$s","TaskAddSignBeforeCmd_4", "bos-wf-engine");
		
		// The detail pattern uses positional %1$s for the acting user's name and %2$s for the
		// add-sign note, so a translation can reorder them.
		String zhValue1 = String.format(preContentDetail.getLocaleValue_zh_CN(), 
				currentUserName.getLocaleValue_zh_CN(), WfUtils.getEmptyStringValue(addSignMsg, Lang.zh_CN.toString()));
		String twValue1 = String.format(preContentDetail.getLocaleValue_zh_TW(), 
				currentUserName.getLocaleValue_zh_TW(), WfUtils.getEmptyStringValue(addSignMsg, Lang.zh_TW.toString()));
		String enValue1 = String.format(preContentDetail.getLocaleValue_en(), 
				currentUserName.getLocaleValue_en(), WfUtils.getEmptyStringValue(addSignMsg, Lang.en_US.toString()));
		ILocaleString contentDetail = WfUtils.getMultiLangValue(zhValue1, twValue1, enValue1);

		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setUserIds(userIds);
		messageInfo.setMessageTitle(content);
		messageInfo.setMessageContent(contentDetail);
		messageInfo.setMessageTag(
				WfUtils.getPromptWordLocaleString("工作流","TaskAddSignBeforeCmd_1", "bos-wf-engine")
		);
		// The message goes out under the "flowassist" public account with the add-sign template
		// scene, and it is linked to the wf_task entity through taskId.
		messageInfo.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
		messageInfo.setPubaccNumber("flowassist");
		messageInfo.setTplScene(MessageTypeEnum.ADDSIGN.getNumber());
		messageInfo.setEntityNumber("wf_task");
		messageInfo.setBizDataId(taskId);
		
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		// This reloads the task by taskId after the skip deleted it; the command context still holds
		// it, marked deleted, so findById gives it.
		messageInfo.getParams().put("bizEntityObject", DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));
		messageInfo.setMessageTag(WfUtils.getPromptWordLocaleString("工作流","MessageScheduleHelper_1", "bos-wf-engine"));
		// The message context is built from the task id, and sendMessageToAdmins receives the
		// recipient list set above.
		MessageContext messageContext = MessageServiceUtil.buildMessageContext(taskId);
		WFMessageServiceHelper.sendMessageToAdmins(messageContext, messageInfo);
	}

	/**
	 * 获取加签信息
	 * 
	 * @param addSingMsg
	 * @return
	 */
	private LocaleString getAddSignMsg(Map<String, String> addSingMsg) {
		// Only zh_CN, zh_TW and en_US are copied; a missing key yields null for that language, and
		// a null map throws.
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
		// Keeps the text after the first colon, or the whole string when there is none.
		return addSignMsgStr.substring(addSignMsgStr.indexOf(':') + 1, addSignMsgStr.length());
	}

	/**
	 * 前加签操作日志 记录操作日志
	 *
	 * @param taskId
	 *            任务ID
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog;
		operationLog = new OperationLogEntityImpl();

		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		// The log is tied to the task and records the current request user as owner, with the
		// before-sign note.
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("addsign");

		// Parsing throws NumberFormatException if the request user id is not numeric.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		operationLog.setOwnerId(userId);
		operationLog.setOwner(WfUtils.findUserName(userId));
		operationLog.setNOpinion(getAddSignMsg(this.addSignInfo.getAddSingMsg()));
		operationLog.setNote(
				WfUtils.getPromptWordLocaleString("前加签", "TaskAddSignBeforeCmd_5", "bos-wf-engine")
		);
		WfOperationLogUtil.recordOperationLog(commandContext,operationLog);
	}

}
