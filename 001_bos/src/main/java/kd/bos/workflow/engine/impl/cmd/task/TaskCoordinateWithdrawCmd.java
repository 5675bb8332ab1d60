/*
 * Withdraws the current user's own coordination reply on a task and re-creates that user's runtime
 * coordinate participation. execute logs the operation first, then withdrawParticipant deletes the
 * user's coordinate comment, attachments and historic participant row and rebuilds a runtime
 * participant, a historic participant and a rule-task relation from the first historic coordinate
 * link. After that it dispatches a TASK_COORDINATE engine event, sends a multi-language notice to
 * the owners of those links, recreates the user's coordinate to-do and triggers a withdraw event.
 * Every step keys on the shared taskId and currentUserId.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskCoordinateScene;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskUtils;

/**
 * 撤回协办
 */
@Deprecated
public class TaskCoordinateWithdrawCmd implements Command<String>,Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long taskId;
	/**
	 * Defaults to the request's user when the command object is built; the two-argument
	 * constructor replaces it, and every lookup, deletion and message below uses it.
	 */
	private Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
	private static final String WF_PARTICIPANT="wf_participant";
	private static final String WF_HICOMMENT="wf_hicomment";
	private static final String WF_HIPARTICIPANT="wf_hiparticipant";
	private static final String WF_HIATTACHMENT="wf_hiattachment";
	private static final String TASKIDFIELD="taskid";
	private static final String TYPE="type";
	private static final String USERID="userid";
	private static final String USERNAME="username";
	private static final String USERFORMATTER="usernameformatter";
	private static final String PROCESSINSTANCEID="processinstanceid";
	private static final String ISPUBLIC="ispublic";
	public TaskCoordinateWithdrawCmd(Long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Lets the caller act for a given user instead of the request user.
	 */
	public TaskCoordinateWithdrawCmd(Long taskId, Long userId) {
		this.taskId = taskId;
		this.currentUserId = userId;
	}

	@Override
	public String execute(CommandContext commandContext) {
		
		// The task's business key, bill number, process instance and activity key feed the event,
		// the message and the payload later on.
		TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
		// The log is saved before any data changes, so it exists even when no historic coordinate
		// link is found and withdrawParticipant does nothing.
		saveOperationLog(commandContext,taskId);
		withdrawParticipant(commandContext);
		dispatchTaskCoordinateListener(taskEntity);
		this.dealWithMobInfo(commandContext,taskEntity);
		
		Map<String, Object> eventMap = new HashMap<>();
		eventMap.put("busKey", taskEntity.getBusinessKey());
		eventMap.put("billNo", taskEntity.getBillNo());
		eventMap.put("entityNum", taskEntity.getEntityNumber());
		eventMap.put("ownerId",currentUserId);
		eventMap.put("taskId",taskId);
		new EventTriggerCmd(TaskEventTypeEnum.COORNARTE_TASK_REPLY_WITHDRAW_EVENT.getCode(),
				SerializationUtils.toJsonString(eventMap)).execute(commandContext);
		return ResManager.loadKDString("撤回成功！", "TaskCoordinateWithdrawCmd_6", "bos-wf-engine", new Object[0]);
	}
	
	private void dispatchTaskCoordinateListener(TaskEntity taskEntity) {
		ActivitiEventDispatcher eventDispatcher = Context.getProcessEngineConfiguration().getEventDispatcher();
		if (eventDispatcher.isEnabled()) {
			List<Long> coordinateUserIds = new ArrayList<>();
			coordinateUserIds.add(currentUserId);
			eventDispatcher.dispatchEvent(ActivitiEventBuilder.createCoordinateTaskEvent(ActivitiEventType.TASK_COORDINATE, taskEntity, null, coordinateUserIds, null, TaskCoordinateScene.TASKCOORDINATEWITHDRAW));
		}
	}
	
	/**
	 * Deletes the user's coordinate comments and historic coordinate participant rows for this
	 * task; attachments match on task and user only, with no type filter, so every attachment the
	 * user has on the task is removed.
	 */
	private void deleteData(){
		QFilter q1=new QFilter(TYPE,"=","coordinate");
		QFilter q2=new QFilter(TASKIDFIELD,"=",taskId);
		QFilter q3=new QFilter(USERID,"=",currentUserId);
		DeleteServiceHelper.delete(WF_HICOMMENT,new QFilter[]{q2,q1,q3});
		DeleteServiceHelper.delete(WF_HIATTACHMENT,new QFilter[]{q2,q3});
		DeleteServiceHelper.delete(WF_HIPARTICIPANT,new QFilter[]{q1,q2,q3});
	}
	
	private void withdrawParticipant(CommandContext commandContext){
		// The comment's ispublic value and the historic links are read before deleteData removes
		// those rows, because the rebuilt participant needs them.
		DynamicObject hicomment=getHicomment(taskId, currentUserId);
		List<HistoricIdentityLinkEntity> hiEntities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId,currentUserId,"coordinate");
		// With no historic coordinate link, nothing is deleted or rebuilt.
		if(null!=hiEntities &&!hiEntities.isEmpty()){
			deleteData();
			
			// Only the first historic link is copied, even when the query returns several.
			HistoricIdentityLinkEntity hiEntity=hiEntities.get(0);
			
			// The runtime participant copies the historic link field by field, except ispublic,
			// which comes from the comment loaded above.
			DynamicObject participant=BusinessDataServiceHelper.newDynamicObject(WF_PARTICIPANT);
			participant.set(TYPE, hiEntity.getType());
			participant.set(USERID, hiEntity.getUserId());
			participant.set(TASKIDFIELD,hiEntity.getTaskId());
			participant.set(PROCESSINSTANCEID,hiEntity.getProcessInstanceId());
			participant.set("processdefid", hiEntity.getProcessDefId());
			participant.set("ownerid", hiEntity.getOwnerId());
			participant.set("transferopinion", hiEntity.getTransferOpinion());
			participant.set("createdate", hiEntity.getCreateDate());
			participant.set("modifydate", hiEntity.getModifyDate());
			participant.set("parenttaskid", hiEntity.getParenttaskid());
			participant.set("priority", hiEntity.getPriority());
			participant.set(USERNAME, hiEntity.getUserName());
			participant.set(USERFORMATTER, hiEntity.getUserNameFormatter());
			participant.set(ISPUBLIC, hicomment.get(ISPUBLIC));
			participant.set("compositetaskid", hiEntity.getCompositeTaskId());
			participant.set("currentsubject",hiEntity.getCurrenSubject());
			SaveServiceHelper.save(new DynamicObject[]{participant});
			
			// A fresh historic row replaces the one just deleted; it carries subscribesign where
			// the runtime row carries ispublic.
			DynamicObject hiParticipant=BusinessDataServiceHelper.newDynamicObject(WF_HIPARTICIPANT);
			hiParticipant.set(TYPE, hiEntity.getType());
			hiParticipant.set(USERID, hiEntity.getUserId());
			hiParticipant.set(TASKIDFIELD,hiEntity.getTaskId());
			hiParticipant.set("parenttaskid", hiEntity.getParenttaskid());
			hiParticipant.set(PROCESSINSTANCEID,hiEntity.getProcessInstanceId());
			hiParticipant.set("processdefid", hiEntity.getProcessDefId());
			hiParticipant.set("ownerid", hiEntity.getOwnerId());
			hiParticipant.set("transferopinion", hiEntity.getTransferOpinion());
			hiParticipant.set("createdate", hiEntity.getCreateDate());
			hiParticipant.set("modifydate", hiEntity.getModifyDate());
			hiParticipant.set("subscribesign", hiEntity.getSubscribesign());
			hiParticipant.set("priority", hiEntity.getPriority());
			hiParticipant.set(USERNAME, hiEntity.getUserName());
			hiParticipant.set(USERFORMATTER, hiEntity.getUserNameFormatter());
			hiParticipant.set("compositetaskid", hiEntity.getCompositeTaskId());
			hiParticipant.set("currentsubject",hiEntity.getCurrenSubject());
			SaveServiceHelper.save(new DynamicObject[]{hiParticipant});

			// Re-adds the coordinate rule-task relation for the same user and subject.
			TaskUtils.insertRuleTaskRelationByTaskIdAndType(commandContext, taskId, hiEntity.getUserId(), "coordinate", hiEntity.getCurrenSubject());
		}
	}
	
	/**
	 * Loads only the ispublic field of the coordinate comment that matches this task and user.
	 */
	private DynamicObject getHicomment(Long taskId,Long userId){
		QFilter q1=new QFilter(TASKIDFIELD,"=",taskId);
		QFilter q2=new QFilter(USERID,"=",userId);
		QFilter q3=new QFilter(TYPE,"=","coordinate");
		return BusinessDataServiceHelper.loadSingle(WF_HICOMMENT, ISPUBLIC, new QFilter[]{q1,q3,q2});
	}
	
	private void dealWithMobInfo(CommandContext commandContext,TaskEntity taskEntity){
		// The subject stays an empty LocaleString when there is no historic link, and then the
		// message carries no parsesubject parameter.
		List<HistoricIdentityLinkEntity> hiEntities = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId,currentUserId,"coordinate");
		LocaleString coordinateSubject=new LocaleString();
		if(hiEntities!=null && !hiEntities.isEmpty()){
			ILocaleString currenSubject = hiEntities.get(0).getCurrenSubject();
			coordinateSubject=WfMultiLangUtils.changeILocaleStringToLocaleString(currenSubject);
		}
		// The notice goes out first and the to-do is recreated after it, both with the same
		// subject.
		this.sendTextMessage(commandContext,taskEntity.getBillNo(),taskEntity.getProcessInstanceId(),taskEntity.getTaskDefinitionKey(),coordinateSubject);
		this.createToDo(commandContext,coordinateSubject);
	}
	
	private void sendTextMessage(CommandContext commandContext, String billNo, Long proInstId, String actId,LocaleString coordinateSubject) {
		// Recipients are the owners of the user's historic coordinate links; with none, no message
		// is sent.
		List<Long> ownerIds=this.getOwnerIds(commandContext);
		if(!ownerIds.isEmpty()){
			  Object userName = UserServiceHelper.getUserInfoByID(currentUserId).get("name");
			  ILocaleString localeValue = WfUtils.getPromptWordLocaleString("您请求%1$s的单据：%2$s，已被%3$s撤回%4$s。", "TaskCoordinateWithdrawCmd_4", "bos-wf-engine");
              // Each language variant fills the same four placeholders: the coordinate name in
              // that language, the bill number, the withdrawing user's name, and the coordinate
              // name again.
              String zhCNMsg = String.format(localeValue.getLocaleValue_zh_CN(), WfConfigurationUtil.getCoordinateNameByLanguage("zh_CN"), billNo,userName,WfConfigurationUtil.getCoordinateNameByLanguage("zh_CN"));
              String zhTWMsg = String.format(localeValue.getLocaleValue_zh_TW(), WfConfigurationUtil.getCoordinateNameByLanguage("zh_TW"), billNo,userName,WfConfigurationUtil.getCoordinateNameByLanguage("zh_TW"));
              String enUSMsg = String.format(localeValue.getLocaleValue_en(), WfConfigurationUtil.getCoordinateNameByLanguage("en_US"), billNo,userName,WfConfigurationUtil.getCoordinateNameByLanguage("en_US"));

			  // The message context is tied to the task, and the message info to the process
			  // instance and activity key passed in.
			  MessageContext ctx=MessageServiceUtil.buildMessageContext(taskId);
			  MessageInfo info=MessageServiceUtil.buildMessageInfo(proInstId, actId);
			  info.setMessageContent(WfUtils.getMultiLangValue(zhCNMsg, zhTWMsg, enUSMsg));
			  info.setUserIds(ownerIds);
              if (WfUtils.isNotEmpty(coordinateSubject)){
                  info.putParam("parsesubject", SerializationUtils.toJsonString(coordinateSubject));
              }
			  commandContext.getMessageService().sendMessage(ctx,info);
		}
	}
	
	/**
	 * Collects one owner id per historic coordinate link of this user on this task, so an owner
	 * appears once for each of their links.
	 */
	private List<Long> getOwnerIds(CommandContext commandContext){
		List<Long> userIds=new ArrayList<Long>();
		List<HistoricIdentityLinkEntity> entities=commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskUserGroupAndType(taskId,currentUserId,"coordinate");
		if(null!=entities && !entities.isEmpty()){
			for(HistoricIdentityLinkEntity entity:entities){
				userIds.add(entity.getOwnerId());
			}
		}
		return userIds;
	}
	
	/**
	 * Creates a coordinate to-do for the current user alone, carrying the subject found in the
	 * historic link.
	 */
	private void createToDo(CommandContext commandContext,LocaleString coordinateSubject){
		List<Long> userIds=new ArrayList<Long>();
		userIds.add(currentUserId);
		commandContext.getMessageService().createCoordinateToDo(taskId, userIds,coordinateSubject);
	}
	
	/**
	 * Logs the withdrawal as a coordinateCancel entry, the same type the request-withdraw command
	 * uses, but without assignee fields.
	 */
	private void saveOperationLog(CommandContext commandContext, Long taskId) {
		OperationLogEntity operationLog = new OperationLogEntityImpl();
		Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
		operationLog.setTaskId(taskId);
		operationLog.setCreateDate(date);
		operationLog.setType("coordinateCancel");
		operationLog.setOwnerId(currentUserId);
		operationLog.setOwner(WfUtils.findUserName(currentUserId));
		operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回协办", "TaskCoordinateWithdrawCmd_7", "bos-wf-engine"));
		WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
	}
	
}
