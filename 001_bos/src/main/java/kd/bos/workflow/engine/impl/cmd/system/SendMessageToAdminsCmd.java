/*
 * Sends an alarm message to process administrators about a job that failed or that suspended its
 * process. It merges the administrators of the job's process definition with those from the
 * application entry. If none are found, it appends a note to the job's exception message and
 * stops. Otherwise it builds a message context and message that point at the dead-letter job form,
 * with localized text from getMessage and a link from getContentUrl, and hands them to the message
 * service. Any exception while doing this is logged with the job id and not rethrown.
 */
package kd.bos.workflow.engine.impl.cmd.system;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.engine.WfAdminUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.WFMessageServiceHelper;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.exception.WFEngineException;

public class SendMessageToAdminsCmd implements Command<Void>, Serializable {
	private static final long serialVersionUID = 3421698460468102069L;

	private static Log logger = LogFactory.getLog(SendMessageToAdminsCmd.class);
	private JobEntity job;
	private boolean suspend;//为true时发送流程已挂起的消息
	/**
	 * Its message is placed into the error variants of the text; when it is null an empty string
	 * is used instead.
	 */
	private WFEngineException engineException;

	public SendMessageToAdminsCmd(JobEntity job, boolean suspend, WFEngineException engineException) {
		this.job = job;
		this.suspend = suspend;
		this.engineException = engineException;
	}

	public Void execute(CommandContext commandContext) {
		if (job==null) {
			logger.error("向流程管理员发送消息前参数Job为null");
			return null;
		}
		try {
			Set<Long> userIds = commandContext.getAdministratorEntityManager()
					.findAdminsByProcessDefinitionId(job.getProcessDefinitionId());
			// 合并应用入口中的管理员
			List<Long> userIdsFromAppEntry = WfAdminUtil.getUserIdsFromAppEntry(job.getProcessDefinitionId());
			// Both sources go into one set, so an administrator listed in both receives a single
			// message.
			userIds.addAll(userIdsFromAppEntry);
			if (userIds == null || userIds.isEmpty()) {
				String errorPerson = String.format(
						ResManager.loadKDString("job[%s]没有找到相关流程管理员", "SendMessageToAdminsCmd_1",
								"bos-wf-engine", new Object[0]), job.getId());
				String errorOld = job.getExceptionMessage();
				// An existing exception message is kept, and the note is appended after a space.
				String errorMsg = WfUtils.isEmptyString(errorOld) ? errorPerson : errorOld + " " + errorPerson;
				logger.info(errorMsg);
				job.setExceptionMessage(errorMsg);
				return null;
			}
			// 构建消息上下文
			MessageContext ctx = new MessageContext();
			ctx.setBusinessKey(job.getBusinessKey());
			ctx.setElementId(job.getElementId());
			ctx.setEntityNumber(job.getEntityNumber());
			ctx.setProcessDefinitionId(job.getProcessDefinitionId());
			ctx.setProcessInstanceId(job.getProcessInstanceId());
			// 构建消息
			MessageInfo msg = MessageServiceUtil.buildAlarmMessageInfo(job.getProcessInstanceId(),
					job.getElementId());
			// The set is copied into a list because the message takes a list of recipients.
			msg.setUserIds(new ArrayList<Long>(userIds));
			msg.setMessageContent(getMessage(commandContext));
			// 消息指向死信作业
			msg.setEntityNumber("wf_deadletterjob");
			ctx.setEntityNumber("wf_deadletterjob");
			msg.setContentUrl(getContentUrl());
			// The business data id is the root job id read from the job's dynamic object, not the
			// job's own id.
			msg.setBizDataId(job.getDynamicObject().getLong("rootjobid"));
			msg.setType("alarm");
			msg.setTplScene(MessageTypeEnum.ADMINALARM.getNumber());
			// 发送消息
			WFMessageServiceHelper.sendMessageToAdmins(ctx, msg);
			logger.info(
					String.format("%s%s%s", "向流程管理员【", userIds.toString(),"】发送消息成功"));

		} catch (Exception e) {
			// Logged with the stack trace; the command still returns normally, so a send failure
			// does not fail the caller.
			logger.error(String.format("job[%s]向流程管理员发送消息失败,异常信息[%s]", job.getId(),
					e.getMessage()), e);
		}
		return null;
	}

    /**
     * Builds the text in tiers. First comes a generic suspended or error text. If an execution
     * with a subject is found, it is replaced by text naming the subject, bill name and activity.
     * Otherwise, if the process definition is found, it is replaced by text naming key:version.
     * Each tier formats the zh_CN, zh_TW and en templates separately and then combines the three
     * into one localized value.
     */
    private ILocaleString getMessage(CommandContext commandContext) {
		String zhValue = null;
		String twValue = null;
		String enValue = null;
		ILocaleString message = new LocaleString();
		String errMsg = engineException == null ? "" : engineException.getMessage();
		if (suspend) {
			message = WfUtils.getPromptWordLocaleString("流程已挂起，请及时处理。",
                    "SendMessageToAdminsCmd_7","bos-wf-engine");
		} else {
			ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程在执行过程中出错[%s]，请及时处理。", 
					"SendMessageToAdminsCmd_9", "bos-wf-engine");
			// Example: with error message "timeout", the template's placeholder becomes
			// "[timeout]"; with no exception it becomes "[]".
			zhValue = String.format(multiLangValue.getLocaleValue_zh_CN(), errMsg);
			twValue = String.format(multiLangValue.getLocaleValue_zh_TW(), errMsg);
			enValue = String.format(multiLangValue.getLocaleValue_en(), errMsg);
			message = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
		}

		ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(job.getExecutionId());
		// An audit-flow execution waiting at a CallActivity with no subject of its own is replaced
		// by its parent, whose subject can then name the message.
		if(executionEntity != null
				&& ProcessType.AuditFlow.name().equals(executionEntity.getProcessType())
				&& executionEntity.getCurrentFlowElement()!=null
				&& "CallActivity".equals(executionEntity.getCurrentFlowElement().getType())
				&& WfUtils.isEmpty(executionEntity.getSubject())
				&& WfUtils.isNotEmpty(executionEntity.getParentId())) {
			executionEntity = commandContext.getExecutionEntityManager().findById(executionEntity.getParentId());
		}
		if (executionEntity != null && WfUtils.isNotEmpty(executionEntity.getSubject())) {
			ILocaleString subject = executionEntity.getSubject();
			ILocaleString billName = executionEntity.getEntraBillName();
			ILocaleString activityName = executionEntity.getActivityName();
			// The suspended variant uses three placeholders and the error variant adds a fourth
			// for the error message.
			if (suspend) {
				ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("主题为【%1$s】的【%2$s】，在【%3$s】已挂起，请及时处理。",
						"SendMessageToAdminsCmd_11","bos-wf-engine");
				zhValue = String.format(multiLangValue.getLocaleValue_zh_CN(), subject.getLocaleValue_zh_CN(), billName.getLocaleValue_zh_CN(), activityName.getLocaleValue_zh_CN());
				twValue = String.format(multiLangValue.getLocaleValue_zh_TW(), subject.getLocaleValue_zh_TW(), billName.getLocaleValue_zh_TW(), activityName.getLocaleValue_zh_TW());
				enValue = String.format(multiLangValue.getLocaleValue_en(), subject.getLocaleValue_en(), billName.getLocaleValue_en(), activityName.getLocaleValue_en());
			} else {
				ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("主题为【%1$s】的【%2$s】，在【%3$s】执行过程中出错【%4$s】，请及时处理。",
						"SendMessageToAdminsCmd_13","bos-wf-engine");
				zhValue = String.format(multiLangValue.getLocaleValue_zh_CN(), subject.getLocaleValue_zh_CN(), billName.getLocaleValue_zh_CN(), activityName.getLocaleValue_zh_CN(), errMsg);
				twValue = String.format(multiLangValue.getLocaleValue_zh_TW(), subject.getLocaleValue_zh_TW(), billName.getLocaleValue_zh_TW(), activityName.getLocaleValue_zh_TW(), errMsg);
				enValue = String.format(multiLangValue.getLocaleValue_en(), subject.getLocaleValue_en(), billName.getLocaleValue_en(), activityName.getLocaleValue_en(), errMsg);
			}
			message = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
		} else {
			// Used when no execution with a subject is available.
			ProcessDefinitionEntity processDefinitionEntity = commandContext.getProcessDefinitionEntityManager()
					.findById(job.getProcessDefinitionId());
			// If the definition is not found either, the generic text from the first tier is
			// returned.
			if (processDefinitionEntity != null) {
				String key = processDefinitionEntity.getKey();
				String version = processDefinitionEntity.getVersion();
				if (suspend) {
					ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程【%1$s:%2$s】已挂起，请及时处理。",
							"SendMessageToAdminsCmd_15","bos-wf-engine");
					zhValue = String.format(multiLangValue.getLocaleValue_zh_CN(), key, version);
					twValue = String.format(multiLangValue.getLocaleValue_zh_TW(), key, version);
					enValue = String.format(multiLangValue.getLocaleValue_en(), key, version);
				} else {
					ILocaleString multiLangValue = WfUtils.getPromptWordLocaleString("流程【%1$s:%2$s】在执行过程中出错[%3$s]，请及时处理。",
							"SendMessageToAdminsCmd_17","bos-wf-engine");
					zhValue = String.format(multiLangValue.getLocaleValue_zh_CN(), key, version, errMsg);
					twValue = String.format(multiLangValue.getLocaleValue_zh_TW(), key, version, errMsg);
					enValue = String.format(multiLangValue.getLocaleValue_en(), key, version, errMsg);
				}
				message = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
			}
		}
		return message;
	}

	private String getContentUrl() {
		// Example: a base ending without "/" gets one appended; a base already ending in "/" is
		// used as is. The form query, the hash route and the parameters then follow.
		String clientUrl = UrlService.getDomainContextUrl();
		StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
		if (!clientUrl.trim().endsWith("/")) {
			urlWithEncodedParams.append("/");
		}

		// The hash route opens the wf_deadletterjob form in view mode for this job. The job id is
		// encoded before it is placed in the pkId parameter.
		urlWithEncodedParams.append("index.html?")
				.append("&formId=wf_deadletterjob")
				.append("#/dform?formId=wf_deadletterjob")
				.append("&pkId=").append(YunzhijiaCommonUtil.encode(String.valueOf(job.getId())))
				.append("&operationStatus=view");
		return urlWithEncodedParams.toString();

	}

}
