/*
 * Routes workflow to-do and message events to the Yunzhijia channel registered as "yunzhijiaup".
 * Every operation except canDealMessage returns at once when that channel is not enabled. To-dos
 * are built from a template and a list of rebuilt infos; one update call then moves them to dealt
 * or deleted state. Failures when deleting or completing a process are only logged. Circulation
 * messages are resolved against the live or historic task and sent point to point. Other messages
 * are grouped by eid and go either to the notify center or through the public send, chosen by a
 * channel config flag that canDealMessage also reads.
 */
package kd.bos.workflow.engine.msg.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaPubUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 新版云之家消息服务
 *
 */
public class YunzhijiaNewEditionServiceHandler extends AbstractMessageServiceHandler {

	 private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);  

     @Override  
     public void createToDo(MessageContext ctx, ToDoInfo info) {  
    	 if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
        		return;
        	}
    	 try {
     		//新版接口模板初始化
     		YunzhijiaCommonUtil.initNewYzjTemplate(ctx, info);
     		List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildNewYzjToDoInfo(info);
			for (ToDoInfo toDoInfo : toDoInfos) {
				YunzhijiaCommonUtil.createNewYzjToDo(ctx, toDoInfo);
				logger.info("create todo content=" +toDoInfo.getContent());
			}
			// The reset keyed by business key runs only after every rebuilt to-do was created, and
			// only when the task id calls for it.
			if(YunzhijiaCommonUtil.isNeeedReeset(info.getTaskId())) {
				YunzhijiaCommonUtil.resetNewYzj(ctx.getBusinessKey());
			}
     	 }catch (Exception e) {
    		logger.info("云之家创建待办失败! " + e.getMessage());
			// Any failure, including one from template initialisation, reaches the caller as a
			// send-to-do error with the original as cause.
			throw new WFMessageServiceException(e,WFErrorCode.yzjSendTodoError(),e.getMessage());
		}
     }  
      
     @Override  
     public void dealToDo(MessageContext ctx, ToDoInfo info) {
    	 if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
     		return;
     	}
    	 logger.info("云之家服务dealToDo ctx: "+ctx+",taskId:"+info.getTaskId());
    	 // The task id check sits outside the try, so its exception is not wrapped as a deal
    	 // error.
    	 YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
    	 try {
 			// Dealing and deleting share this update call and differ only in the target state
 			// passed.
 			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info,YzjToDoState.DEAL);
 		} catch (Exception e) {
 			logger.info("云之家更改为已办状态时失败! " + e.getMessage());
 			throw new WFMessageServiceException(e,WFErrorCode.yzjdealTodoError(),e.getMessage());
 		}
     }  
      
     @Override  
     public void deleteToDo(MessageContext ctx, ToDoInfo info) {  
     	if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
     		return;
     	}
    	logger.info("云之家服务deleteToDo ctx: "+ctx);
     	YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
     	try {
			YunzhijiaCommonUtil.updateNewYzjToDo(ctx, info,YzjToDoState.DELETE);
		} catch (Exception e) {
			logger.info("删除云之家待办失败! " + e.getMessage());
			//立即执行
			if(ctx.isImmediatelyRetry()) {
				throw new WFMessageServiceException(e,WFErrorCode.yzjdeleteTodoError(),e.getMessage());
			}
		}
     }
     
     @Override
     public void checkTodo(MessageContext ctx, ToDoInfo info){
    	 if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
      		return;
      	}
    	// Past the enabled gate, checking a to-do here only logs the context and calls nothing on
    	// the channel.
    	logger.info("云之家服务deleteToDo ctx: "+ctx);
     }
     
     @Override
 	public void deleteProcessInstance(MessageContext ctx, Long processInstanceId) {
    	if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
         		return;
         }
    	logger.info("云之家服务deleteProcess procId: "+processInstanceId);
 		try {
 			//删除流程关联投递的待办
			YunzhijiaCommonUtil.deleteProcess(processInstanceId,"yunzhijiaup",ctx.getBusinessKey());
 		} catch (Exception e) {
 			logger.info("删除云之家流程失败! " + e.getMessage());
 		}
 	}
  
     @Override
 	public void completeProcessInstance(MessageContext ctx, Long processInstanceId) {
    	if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
    		return;
    	}
    	logger.info("云之家服务completeProcess procId: "+processInstanceId);
 		try {
			//结束流程对应的待办
			YunzhijiaCommonUtil.completeProcess(processInstanceId,"yunzhijiaup",ctx.getBusinessKey());
			logger.info("yzjup completeprocess is ok");
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
		}
 	}
      
     public void sendMessage(MessageContext ctx, MessageInfo message) {  
    	 if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
         	return;
         }
         try {
        	 //支持抄送
        	 if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
        		//点击已阅后消息链接打开节点
     			YunzhijiaCommonUtil.embellishTodoUrl(null, message,"yunzhijiaup");
        		// The originating MessageContext travels as JSON in the "messageContext" param,
        		// and its task id drives the task lookup below.
        		MessageContext ctxObj = (MessageContext) SerializationUtils.fromJsonString((String) message.getParams().get("messageContext"), MessageContext.class);
        		WorkflowService service = (WorkflowService) ServiceFactory.getService("WorkflowService");
        		DynamicObject taskDynobj = null;
        		TaskEntity task = (TaskEntity) service.getTaskService().getTask(ctxObj.getTaskId());
        		// A task no longer in the runtime store is read from history; if neither store has
        		// it, sending fails.
        		if (task == null) {
        			//任务不存在时取历史任务
        			HistoricTaskInstanceEntityImpl hisTask =(HistoricTaskInstanceEntityImpl)service.getTaskService().getHistoricTask(ctxObj.getTaskId());
        			if(hisTask == null) {
        				logger.info("task is null, please check taskId");
            	    	throw new WFMessageServiceException("task is null");
        			}
        			taskDynobj  = hisTask.getDynamicObject();
        			
        		}else {
        			taskDynobj = task.getDynamicObject();
        		}
        		// Rebuilding needs the task's dynamic object, so it runs only after one of the
        		// lookups above succeeded.
        		List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildNewYzjMessage(message,taskDynobj);
	         	if(MessageUtils.isBlankMessage(messages)) {
					logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
					// Thrown inside the try, this no-content error is caught below and rewrapped
					// as a general send error.
					throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
	         	}
	         	for (MessageInfo messageInfo : messages) {
	     			//点对点投递
	         		YunzhijiaCommonUtil.copySendYunzhijiaUp(messageInfo,ctxObj);
	     		}
        	 }else {
        		 //消息中心获取标题
     			MessageServiceUtil.updateToDoMsgContent(this.config,message);
     			// The live channel config is read from the cache on each send, so a config change
     			// applies to the next message.
     			MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("yunzhijiaup");
     			String config = msgChannelInfo.getConfig();
     			// False by default, so messages use the public send unless the config explicitly
     			// sets the flag; for example, {"sendtonotifycenter":true} switches every eid group
     			// to the notify center and also records the flag as a message param.
     			Boolean isSendToNotifyCenter = Boolean.FALSE;
     			// The substring test is a cheap check before parsing; blank or unrelated configs
     			// are never parsed as JSON.
     			if(StringUtils.isNotBlank(config) && config.contains("sendtonotifycenter")) {
     				JSONObject configJson = JSONObject.parseObject(config.trim());
     				isSendToNotifyCenter = configJson.getBoolean("sendtonotifycenter");
     				message.addParam("isSendToNotifyCenter", isSendToNotifyCenter);
     			}
	        	//生成后续待审批功能的具体链接
	    		YunzhijiaCommonUtil.embellishTodoUrl(null, message,"yunzhijiaup");
	         	List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
	         	if(MessageUtils.isBlankMessage(messages)) {
	        		logger.info("YunzhijiaNewEditionServiceHandler-- messagecontent is blank");
	        		throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
	         	}
	         	for (MessageInfo messageInfo : messages) {
	     			List<Long> userIds = messageInfo.getUserIds();
	     			//根据userid获取组织和userOpenids
	     			Map<String, List<String>> eidUserOpenIds = YunzhijiaCommonUtil.getUserOpenIdsGroupByEid(userIds);
	     			// A null or empty grouping means no recipient resolved to an open id, so that
	     			// message is skipped without error.
	     			if(eidUserOpenIds!=null && !eidUserOpenIds.isEmpty()) {
		     			for (Map.Entry<String, List<String>> entry : eidUserOpenIds.entrySet()) {
		     				// The continue makes each eid group go to exactly one destination,
		     				// never both.
		     				if (isSendToNotifyCenter){
		     					YunzhijiaCommonUtil.sendMessageToNoticeCenter(entry.getKey(), entry.getValue(), messageInfo, "yunzhijiaup");
		     					continue;
		     				}
		     				YunzhijiaPubUtil.sendMessage(entry.getKey(), entry.getValue(), messageInfo,"yunzhijiaup");
			     		}
	     			}
	     		}
        	 }
 			logger.info(String.format("[%s-%s]发送云之家链接消息成功",message.toString(), RequestContext.get().getTraceId()));
         }catch (Exception e) {
        	logger.info(e.getMessage());
        	throw new WFMessageServiceException(e,WFErrorCode.yzjsendMsgError(),e.getMessage());
		}
     } 
     
     @Override  
     public void dealMessage(MessageContext ctx, MessageInfo message) {
    	if(!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
         	return;
        }
    	logger.info("云之家服务dealMessage messageId: "+message.getId());
    	try {
			// Only the first recipient is used; an empty user list makes get(0) throw, which the
			// catch turns into a deal-message error.
			Long userId =  message.getUserIds().get(0);
			QFilter[] filters = new QFilter[]{new QFilter("id", "=", userId)};
			DynamicObject[] userObjects = BusinessDataServiceHelper.load("bos_user", "id, useropenid", filters);
        	// The open id comes from the user's bos_user record, loaded with just the id and
        	// useropenid fields.
        	String openId = userObjects[0].getString("useropenid");
        	if(StringUtils.isBlank(openId)) {
        		logger.info("标记云之家流程为已完成失败! " + userId);
    			throw new WFMessageServiceException(null,WFErrorCode.yzjCheckUserOpenIdError(),userId);
        	}
        	if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
        		//处理点对点投递消息处已阅
        		Object []msgIds = new String []{message.getId() + openId};
        		YunzhijiaCommonUtil.setCopyMsgRead(msgIds);
        	}else {
        		//普通单据一个待办一份
            	YunzhijiaCommonUtil.dealMessage(openId, message,"yunzhijiaup");
        	}
        	logger.info("yzjup dealMessage is ok");
		} catch (Exception e) {
			logger.info("标记云之家流程为已完成失败! " + e.getMessage());
			throw new WFMessageServiceException(e,WFErrorCode.dealMessageError(),"yunzhijiaup",e.getMessage());
		}
     }
     
     @Override
 	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
 		//抄送消息不处理,仅处理配置为发送到通知中心的消息
 		if(MessageTypeEnum.CIRCULATION.getNumber().equals(message.getTplScene())) {
 			// Circulation messages are always refused here, whatever the channel config says.
 			return false;
 		}
 		// Without a MsgChannelInfo under "msgChannelInfo", the answer falls through to false.
 		if(param != null && !param.isEmpty() && param.get("msgChannelInfo") instanceof MsgChannelInfo) {
 			MsgChannelInfo msgChannelInfo = (MsgChannelInfo) param.get("msgChannelInfo");
 			String channelConfig = msgChannelInfo.getConfig();
 			// As in sendMessage, a blank channel config is skipped before parsing.
 			if(StringUtils.isNotBlank(channelConfig) && channelConfig.contains("sendtonotifycenter")) {
 				JSONObject configJson = JSONObject.parseObject(channelConfig.trim());
 				// The answer is the parsed flag, the same one sendMessage uses to choose the
 				// notify center.
 				return configJson.getBoolean("sendtonotifycenter");
 			}
		}
 		return false;
 	}

	
}
