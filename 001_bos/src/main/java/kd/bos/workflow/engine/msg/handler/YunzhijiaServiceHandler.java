/*
 * Handles workflow to-dos and messages for the channel registered as "yunzhijia", and every
 * operation returns at once when that channel is disabled. Creating a to-do first fills title
 * content from the message center, wraps it into the info, then creates each rebuilt to-do in
 * turn. Dealing and deleting use one update call and, when immediate retry is requested, try it up
 * to three more times with growing waits, logging each failure through logYzjError. Messages are
 * rebuilt, grouped by eid and sent through the public send; canCheck and canSynch declare check
 * and synchronisation support.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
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

/**
 * 云之家消息服务
 *
 */
public class YunzhijiaServiceHandler extends AbstractMessageServiceHandler {

	 private static Log logger = LogFactory.getLog(YunzhijiaServiceHandler.class);  

     @Override  
     public void createToDo(MessageContext ctx, ToDoInfo info) {  
    	 if(!WfConfigurationUtil.isEnabled("yunzhijia")) {
		     return;
    	 }
    	 //消息中心获取标题
		 Map<String, Object> resultMap = MessageServiceUtil.updateToDoMsgContentForYunzhijia(config,info);
		 YunzhijiaCommonUtil.wrapContent(info, resultMap, "yunzhijia",info.getParams());
		 List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
		 for (ToDoInfo toDoInfo : toDoInfos) {
			   // The try is per to-do, but its throw ends the loop, so to-dos after the first
			   // failure are not created.
			   try {
				 YunzhijiaCommonUtil.createUserToDo(ctx, toDoInfo,YzjToDoState.CREATE,"yunzhijia");
				 logger.info("create todo content=" +toDoInfo.getTaskId());
			} catch (Exception e) {
			 	throw new WFMessageServiceException(e,WFErrorCode.yzjSendTodoError(),e.getMessage());
			}
		 }
     }  
      
     @Override  
     public void dealToDo(MessageContext ctx, ToDoInfo info) {  
    	 if(!WfConfigurationUtil.isEnabled("yunzhijia")) {
		 	return;
	 	}
    	 logger.info("云之家服务dealToDo ctx: "+ctx.toString()+",taskId:"+info.getTaskId());
    	 YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
	     try {
		     YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DEAL,"yunzhijia");
	     } catch (Exception e) {
		     // A times value of 0 logs without a retry prefix, marking the first attempt.
		     logYzjError(e,0,YzjToDoState.DEAL);
		     //立即执行
		     if(!ctx.isImmediatelyRetry()) {
			     throw new WFMessageServiceException(e,WFErrorCode.yzjdealTodoError(),e.getMessage());
		     }
		     try {
			     // An interrupted sleep throws into the next catch and counts as a failed attempt,
			     // moving on to the next retry.
			     Thread.sleep(500);
				 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DEAL,"yunzhijia");
		     } catch (Exception e1) {
			     logYzjError(e1,1,YzjToDoState.DEAL);
			     try {
				     Thread.sleep(1000);
					 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DEAL,"yunzhijia");
			     } catch (Exception e2) {
				     logYzjError(e2,2,YzjToDoState.DEAL);
				     try {
					     Thread.sleep(3000);
						 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DEAL,"yunzhijia");
				     } catch (Exception e3) {
					     logYzjError(e3,3,YzjToDoState.DEAL);
					     // The thrown error carries the first failure e as cause, not the last one
					     // e3.
					     throw new WFMessageServiceException(e,WFErrorCode.yzjdealTodoError(),e.getMessage());
				     }
			     }
		     }
	     }
     }  
      
     @Override  
     public void deleteToDo(MessageContext ctx, ToDoInfo info) {  
     	if(!WfConfigurationUtil.isEnabled("yunzhijia")) {
		 	return;
	 	}
    	logger.info("云之家服务deleteToDo ctx: "+ctx.toString());
     	YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
	     try {
		     YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DELETE,"yunzhijia");
	     } catch (Exception e) {
		     // Deletion follows the same retry sequence as dealToDo, differing only in state and
		     // error code.
		     logYzjError(e,0,YzjToDoState.DELETE);
		     //立即执行
		     if(!ctx.isImmediatelyRetry()) {
			     throw new WFMessageServiceException(e,WFErrorCode.yzjdeleteTodoError(),e.getMessage());
		     }
		     try {
			     Thread.sleep(500);
				 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DELETE,"yunzhijia");
		     } catch (Exception e1) {
			     logYzjError(e1,1,YzjToDoState.DELETE);
			     try {
				     Thread.sleep(1000);
					 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DELETE,"yunzhijia");
			     } catch (Exception e2) {
				     logYzjError(e2,2,YzjToDoState.DELETE);
				     try {
					     Thread.sleep(3000);
						 YunzhijiaCommonUtil.updateUserToDo(ctx, info,YzjToDoState.DELETE,"yunzhijia");
				     } catch (Exception e3) {
					     logYzjError(e3,3,YzjToDoState.DELETE);
					     throw new WFMessageServiceException(e,WFErrorCode.yzjdeleteTodoError(),e.getMessage());
				     }
			     }
		     }
	     }
     }
     
     //发送云之家接口失败重试日志记录
     private void logYzjError(Exception e,int times, YzjToDoState todostate) {
		// Builds one log line: a retry prefix for times 1 to 3 (nothing for other values), then a
		// delete or deal text, then the exception message; times 2 with DELETE gives the
		// second-retry text, the delete text, then the message.
		StringBuilder errorInfo = new StringBuilder();
 		if(1 == times) {
 			errorInfo.append(ResManager.loadKDString("[第一次重试]", "YunzhijiaServiceHandler_0", "bos-wf-engine"));
 		}else if(2 == times) {
 			errorInfo.append(ResManager.loadKDString("[第二次重试]", "YunzhijiaServiceHandler_1", "bos-wf-engine"));
 		}else if(3 == times) {
 			errorInfo.append(ResManager.loadKDString("[第三次重试]", "YunzhijiaServiceHandler_2", "bos-wf-engine"));
 		}
 		
 		if(YzjToDoState.DELETE == todostate) {
 			errorInfo.append(ResManager.loadKDString("删除云之家待办失败!", "YunzhijiaServiceHandler_3", "bos-wf-engine"));
 		}else {
 			errorInfo.append(ResManager.loadKDString("云之家更改为已办状态时失败!", "YunzhijiaServiceHandler_4", "bos-wf-engine"));
 		}
 		errorInfo.append(e.getMessage());
		logger.info(errorInfo.toString());
	}
     
     @Override
     public void checkTodo(MessageContext ctx, ToDoInfo info){
    	 if(!WfConfigurationUtil.isEnabled("yunzhijia")) {
    		 return;
    	 }
    	 logger.info("云之家服务checkToDo ctx: "+ctx.toString());
    	 YunzhijiaCommonUtil.checkTaskId(info.getTaskId());
    	 try {
	        // Unlike deal and delete, a failed check is not retried and is rethrown at once.
	        YunzhijiaCommonUtil.checkUserToDo(ctx, info,YzjToDoState.CHECK,"yunzhijia");
    	 } catch(Exception e) {
		    logger.info("check user todo is error:" + e.getMessage());
		    throw new WFMessageServiceException(e,WFErrorCode.yzjcheckTodoError(),e.getMessage());
    	 }
     }
     
     @Override
	public boolean canCheck() {
		return true;
	}
     
     public void sendMessage(MessageContext ctx, MessageInfo message) {  
    	 if(!WfConfigurationUtil.isEnabled("yunzhijia")) {
         	return;
         }
         try {
         	//消息中心获取标题
 			MessageServiceUtil.updateToDoMsgContent(config,message);
        	//生成后续待审批功能的具体链接
    		YunzhijiaCommonUtil.embellishTodoUrl(null, message,"yunzhijia");
         	// The message is titled and its link filled in before rebuilding, so each rebuilt
         	// message carries both.
         	List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
         	if(MessageUtils.isBlankMessage(messages)) {
        		logger.info("YunzhijiaServiceHandler-- messagecontent is blank");
        		throw new WFMessageServiceException(null,WFErrorCode.sendMsgWithoutContentError());
         	}
         	for (MessageInfo messageInfo : messages) {
     			List<Long> userIds = messageInfo.getUserIds();
     			//根据userid获取组织和userOpenids
     			Map<String, List<String>> eidUserOpenIds = YunzhijiaCommonUtil.getUserOpenIdsGroupByEid(userIds);
     			// Recipients without a resolved open id produce a null or empty map and are
     			// skipped without error.
     			if(eidUserOpenIds!=null && !eidUserOpenIds.isEmpty()) {
	     			for (Map.Entry<String, List<String>> entry : eidUserOpenIds.entrySet()) {
	     				YunzhijiaPubUtil.sendMessage(entry.getKey(), entry.getValue(), messageInfo,"yunzhijia");
		     		}
     			}
     		}
 			// Logged only after every eid group of every rebuilt message was sent without an
 			// exception.
 			logger.info(String.format("[%s]发送云之家链接消息成功",RequestContext.get().getTraceId()));
         }catch (Exception e) {
        	logger.info(e.getMessage());
        	throw new WFMessageServiceException(e,WFErrorCode.yzjsendMsgError(),e.getMessage());
		}
     } 
     
     @Override
     public boolean canSynch() {
         return true;
     }

}
