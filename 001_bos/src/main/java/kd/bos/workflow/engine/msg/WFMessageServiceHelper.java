/*
 * Builds and sends workflow messages tied to a historic task: reminders, circulation notices, and
 * warning or alarm notices. Each public sender builds a per-locale title from a prompt prefix plus
 * either a custom title or the task's entity name. buildMessageInfo then loads the historic task
 * and its activity, picks the PC and mobile pages and captions, and assembles the link and the
 * MessageInfo. The result is sent through the current command context's message service, so these
 * methods need an active command context. sendMessageToAdmins is the exception and passes a
 * prepared message straight to MessageServiceUtil's service.
 */
package kd.bos.workflow.engine.msg;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.message.api.MsgTypeEnum;
import kd.bos.workflow.service.WfTraceType;

/**
 * 消息服务调用辅助类，为工作流项目服务
 */
public final class WFMessageServiceHelper {

	public final static String OPINION = "opinion";
	public final static String USER_NAME = "userName";
	
	private static Log logger = LogFactory.getLog(WFMessageServiceHelper.class);

	/**
	 * 【运营平台】站内信推送
	 * @param context
	 * @param msg
	 */
	public static void sendMessageToAdmins(MessageContext context, MessageInfo msg) {
		// Does no task lookup and needs no command context; the caller supplies both the context
		// and the message.
		MessageServiceUtil.getMessageService().sendMessage(context, msg);
	}

	/**
	 * 【打开链接型】催办
	 * @param taskId 任务ID
	 * @param reminderMsg 意见
	 * @param userIds 接收人
	 * @param senderUserId 发送人
	 */
	public static void sendLinkMessageForReminders(Long taskId, ILocaleString reminderMsg, List<Long> userIds, Long senderUserId) {
		// The urge name is read under the zh_CN key and used as the default text of the prompt
		// resource. No form ids are passed, so buildMessageInfo falls back to the task's
		// processing pages.
		String urgeName = WfConfigurationUtil.getUrgeName("zh_CN");
		ILocaleString prefix = WfUtils.getPromptWordLocaleString(urgeName,"WFMessageServiceHelper_13","bos-wf-engine");
		sendLinkMessage(taskId, reminderMsg, userIds, senderUserId, prefix, null, null, MessageTypeEnum.REMINDERS.getNumber());
	}
	
	/**
	 * 【打开链接型】传阅
	 * @param taskId 任务ID
	 * @param circulationMsg 意见
	 * @param userIds 接收人
	 * @param senderUserId 发送人
	 */
	public static void sendLinkMessageForCirculation(Long taskId, ILocaleString circulationMsg, List<Long> userIds, Long senderUserId) {
		
		CommandContext commandContext = Context.getCommandContext();
		// The task is loaded only to resolve the PC and mobile view form ids. Circulation links
		// therefore open view pages, not the processing pages used for reminders.
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		
		String formIdForPc = MessageServiceUtil.getViewFormId(task, true);
		String formIdForMob = MessageServiceUtil.getViewFormId(task, false);
		
		ILocaleString prefix=WfConfigurationUtil.getLocalCirculationName();
		// Appends the localized full-width colon to each locale's name by overwriting the same
		// key, so a name "X" becomes "X：" before the entity name is added.
		for(Map.Entry<String, String> entry:prefix.entrySet()){
			String prefixString=entry.getValue()+ResManager.loadKDString("：","WFMessageServiceHelper_14", "bos-wf-engine");
			prefix.put(entry.getKey(), prefixString);
		}
		sendLinkMessage(taskId, circulationMsg, userIds, senderUserId, prefix, formIdForPc, formIdForMob, MessageTypeEnum.CIRCULATION.getNumber());
	}

	/**
	 * 发送消息:预警/报警
	 * @param taskId 任务ID
	 * @param content 内容
	 * @param userIds 接收人
	 * @param senderUserId 发送人
	 * @param notifyType 预警类型
	 * @param type 消息类型
	 * @param title 自定义标题，不传为空
	 */
	public static void sendMessageForWarning(Long taskId,  ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type, String templateNumber) {
		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
		// Defaults to the warning prefix and switches to the alarm prefix only when type equals
		// the ALARM number, ignoring case.
		ILocaleString preTitle = WfUtils.getPromptWordLocaleString("预警：","WFMessageServiceHelper_3","bos-wf-engine");
		if(MsgTypeEnum.ALARM.getNumber().equalsIgnoreCase(type)) {
			preTitle = WfUtils.getPromptWordLocaleString("报警：","WFMessageServiceHelper_4","bos-wf-engine");
		}
		
		ILocaleString titleTotal = new LocaleString();
		// Only locales that have a non-null prefix value get a title, formed as prefix plus custom
		// title in that locale, for example "预警：" plus "Overdue". Locales missing from the prefix
		// are left out.
		if(WfUtils.isNotEmpty(title)) {
			for(Map.Entry<String, String> entry:preTitle.entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if(value!=null){
					titleTotal.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key), WfUtils.getEmptyStringValue(title, key)));
				}
			}
		} else {
			// Without a custom title, the task's entity name is the title suffix; a missing task
			// leaves the title empty and is handled by buildMessageInfo.
			HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
			for(Map.Entry<String, String> entry:preTitle.entrySet()) {
				String value = entry.getValue();
				String key = entry.getKey();
				if(value!=null && task!=null){
					titleTotal.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key), WfUtils.getEmptyStringValue(task.getEntityName(), key)));
				}
			}
		}
		
		// bizType is null here, so captions are plain strings rather than JSON locale maps, and
		// the links open the task's processing pages.
		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, titleTotal, null, null, null);

		if (null != info) {
			// These setters override the default channel and the null biz type and type that
			// buildMessageInfo set.
			info.setNotifyType(notifyType);
			info.setBizType(type);
			info.setType(type);
			// 设置消息通知模板编码
			if(StringUtil.isNotEmpty(templateNumber)) {
				info.setTemplateNumber(templateNumber);
			}
			commandContext.getMessageService().sendMessage(ctx, info);
		}
	}
	/**
	 * 发送消息:预警/报警
	 * @param taskId 任务ID
	 * @param content 内容
	 * @param userIds 接收人
	 * @param senderUserId 发送人
	 * @param notifyType 预警类型
	 * @param type 消息类型
	 * @param title 自定义标题，不传为空
	 */
	public static void sendMessageForWarning(Long taskId,  ILocaleString content, ILocaleString title,
			List<Long> userIds, Long senderUserId, String notifyType, String type) {
	
		// Sends with no template number, so the template set by buildMessageInfo's defaults is
		// kept.
		sendMessageForWarning(taskId, content, title, userIds, senderUserId, notifyType, type, null);
	}

	private static void sendLinkMessage(Long taskId, ILocaleString message, List<Long> userIds, Long senderUserId, ILocaleString preTitle, String formId, String mobileFormId, String bizType) {

		CommandContext commandContext = Context.getCommandContext();
		MessageContext ctx = MessageServiceUtil.buildMessageContext(taskId);
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		// The task must exist; its entity name is read here before buildMessageInfo's own
		// existence check runs.
		ILocaleString entityName = task.getEntityName();
		
		ILocaleString title = new LocaleString();
		for(Map.Entry<String, String> entry:preTitle.entrySet()) {
			String value = entry.getValue();
			String key = entry.getKey();
			if(value!=null) {
				title.put(key, String.format("%s%s", WfUtils.getEmptyStringValue(preTitle, key), WfUtils.getEmptyStringValue(entityName, key)));
			}
		}
		// The applicant shown in the content is the process starter, not the sender.
		ILocaleString userName = WfUtils.findUserName(task.getStarterId());
		// 流程中特殊描述语言
		ILocaleString localeValue = WfUtils.getPromptWordLocaleString("申请人：%1$s <br>意见：%2$s","WFMessageServiceHelper_11","bos-wf-engine");
		// The template is formatted separately for zh_CN, zh_TW and en, using the starter name and
		// message text of the same language. No other languages appear in the content.
		String zhValue = String.format(localeValue.getLocaleValue_zh_CN(), WfUtils.getEmptyStringValue(userName, Lang.zh_CN.toString()),
				WfUtils.getEmptyStringValue(message, Lang.zh_CN.toString()));
		String twValue = String.format(localeValue.getLocaleValue_zh_TW(), WfUtils.getEmptyStringValue(userName, Lang.zh_TW.toString()),
				WfUtils.getEmptyStringValue(message, Lang.zh_TW.toString()));
		String enValue = String.format(localeValue.getLocaleValue_en(), WfUtils.getEmptyStringValue(userName, Lang.en_US.toString()),
				WfUtils.getEmptyStringValue(message, Lang.en_US.toString()));
		ILocaleString content = WfUtils.getMultiLangValue(zhValue, twValue, enValue);
		
		MessageInfo info = buildMessageInfo(commandContext, taskId, content, userIds, senderUserId, title, formId,
				mobileFormId,bizType);
		if (null != info) {
			// bizType is also written as tplScene inside buildMessageInfo. Here it is set again as
			// the biz type used for routing.
			info.setBizType(bizType);
			commandContext.getMessageService().sendMessage(ctx, info);
		}
	}

	private static MessageInfo buildMessageInfo(CommandContext commandContext, Long taskId, ILocaleString content,
			List<Long> userIds, Long senderId, ILocaleString title, String formId, String mobileFormId,String bizType) {
		// Loads the task again by id because callers do not pass their task instances.
		HistoricTaskInstanceEntity task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
		if (null == task) {
			// Under a job trace with job info, a missing task yields null and callers skip
			// sending. Otherwise a missing task throws taskNotExist.
			if (null != WfTraceType.get() && null != WfTraceType.get().getJobInfo()) {
				return null;
			}
			throw new WFTaskException(WFErrorCode.taskNotExist());
		}
		// A null form id falls back to the task's processing page, and a null mobile form id to
		// its processing mobile page.
		if (null == formId) {
			formId = task.getProcessingPage();
		}
		if(null == mobileFormId) {
			mobileFormId = task.getProcessingMobilePage();
		}
		// The flow element for the task's definition key must implement IMessageSupport, or the
		// cast fails.
		IMessageSupport userTask = (IMessageSupport) ProcessDefinitionUtil.getFlowElement(
				task.getProcessDefinitionId(), task.getProcessInstanceId(), task.getTaskDefinitionKey());
		HistoricActivityInstanceEntity activityEntity;
		// 若是云之家处理待办任务，则通过它的父任务id找到对应的历史活动
		if (BpmnModelUtil.instanceofYunzhijiaTask(task.getCategory()) && task.getParentTaskId() == null) {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager()
					.findActivityByYzjAuditParentTaskId(task.getProcessInstanceId(), taskId);
		}
		// 正常节点任务
		else {
			activityEntity = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(taskId);
		}

		String pCaption="";
		String mCaption="";
		// When a bizType is given (reminders, circulation), captions are locale objects serialized
		// to JSON. Warnings pass no bizType and get plain caption strings.
		if(WfUtils.isNotEmpty(bizType)){
			pCaption = SerializationUtils.toJsonString(MessageServiceUtil.getPCCaptionLocale(task));
			mCaption = SerializationUtils.toJsonString(MessageServiceUtil.getMBCaptionLocale(task));
		}else{
			pCaption = MessageServiceUtil.getPCCaption(task);
			mCaption = MessageServiceUtil.getMBCaption(task);
		}
		// The same URL serves PC and mobile. The boolean is true only when the element's exact
		// class is UserTask, so subclasses give false.
		String url = MessageServiceUtil.buildWebPageUrl(formId, mobileFormId, activityEntity.getId(), task.getBusinessKey(),Boolean.valueOf(UserTask.class.equals(userTask.getClass())),pCaption,mCaption);
		MessageInfo msg = new MessageInfo();
		msg.setMessageTitle(title);
		msg.setMessageContent(content);
		msg.setUserIds(userIds);
		msg.setSenderId(senderId);
		msg.setContentUrl(url);
		msg.setMobContentUrl(url);
		msg.setBizDataId(taskId);
		msg.setTplScene(bizType);//消息分类属性
		
		// 消息模板中的“概述”：符合条件的主题
		List<HistoricIdentityLinkEntity> hisLinkEntity = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskIdUserId(taskId, senderId);
		// The sender's first identity link on the task supplies the subject. It is added as the
		// JSON parameter "parsesubject" only when non-empty.
		if(hisLinkEntity!=null&&!hisLinkEntity.isEmpty()&&WfUtils.isNotEmpty(hisLinkEntity.get(0).getCurrenSubject()))
		{
			msg.putParam("parsesubject", SerializationUtils.toJsonString(WfMultiLangUtils.changeILocaleStringToLocaleString(hisLinkEntity.get(0).getCurrenSubject())));
		}
		// 设置消息推送渠道
		msg.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
		
		return msg;
	}

}
