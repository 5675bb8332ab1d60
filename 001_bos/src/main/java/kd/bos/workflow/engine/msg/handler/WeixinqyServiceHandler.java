/*
 * Pushes workflow to-dos and ordinary messages to enterprise WeChat users, and later marks those
 * to-dos as handled, withdraws them, or processes sent messages. Each public entry point first
 * checks whether the "weixinqy" channel is enabled and returns silently if it is not. Platform
 * user ids are mapped to enterprise WeChat accounts through DingdingCommonUtil.getOpenIds. Every
 * account with a non-blank open id then gets its own WeixinqyMessageInfo carrying that open id and
 * a "uid" param holding the platform user id. New items go out through
 * MessageServiceHelper.sendWeixinqyMessage, while processing, deletion and message handling go
 * through WeixinqyHandler.dealTodo, and a false "result" in the returned map is turned into a
 * WFMessageServiceException.
 */
package kd.bos.workflow.engine.msg.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.AbstractMessageServiceHandler;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.util.MessageUtils;
import kd.bos.workflow.engine.msg.util.dingding.DingdingCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaToDoUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFMessageServiceException;

/**
 * Handler for the enterprise WeChat channel; the inherited config field supplies the settings used
 * to rewrite content before sending.
 */
public class WeixinqyServiceHandler extends AbstractMessageServiceHandler {
	
	
	
	private static Log logger=LogFactory.getLog(WeixinqyServiceHandler.class);
	
	/**
	 * Channel key checked by WfConfigurationUtil.isEnabled and also passed into the dealMessage
	 * error.
	 */
	private static final String TYPE = "weixinqy";
	
	/**
	 * Account type id passed to getOpenIds so that only enterprise WeChat accounts are returned
	 * for the given user ids.
	 */
	private static final int WEIXINQYTYPEID=3;
	
	/**
	 * msgType for create, deal and delete of to-dos; COMMON is used for ordinary messages.
	 */
	private static final String TODO="todo";
	private static final String COMMON="common";


	@Override
	public void createToDo(MessageContext ctx, ToDoInfo info) {
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		logger.info("create wexinqy task todo " + info);
		// 更新消息内容
		MessageServiceUtil.updateToDoMsgContent(config, info);
		// 重建待办信息
		List<ToDoInfo> toDoInfos = YunzhijiaToDoUtil.rebuildToDoInfo(info);
		for (ToDoInfo toDoInfo : toDoInfos) {
			// 拿到所有userID
			List<Long> userIds = toDoInfo.getUserIds();
			// 查询企业微信用户信息
			List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
			if (wxUsers.isEmpty()) {
				logger.info("createToDo-- wxUserIds is blank");
				continue;
			}
			
			String lang = Lang.get().toString();
			if(userIds!=null&&!userIds.isEmpty()){
				lang = WfMultiLangUtils.getUserDefaultLang(userIds.get(0));
			}
			for (int i = 0; i < wxUsers.size(); i++) {
				if(StringUtils.isNotBlank(wxUsers.get(i).getOpenId())){
					WeixinqyMessageInfo weixinqyMessageInfo = new WeixinqyMessageInfo();
					// The task id becomes the message id; dealToDo and deleteToDo set the same id
					// from ctx.getTaskId().
					weixinqyMessageInfo.setMsgId(toDoInfo.getTaskId());
					weixinqyMessageInfo.setToAlluser(false);
					weixinqyMessageInfo.setUserIds(wxUsers.get(i).getOpenId());
					weixinqyMessageInfo.setContent(toDoInfo.getContent());
					weixinqyMessageInfo.setMsgType(TODO);
					weixinqyMessageInfo.setLinkMsg(true);
					weixinqyMessageInfo.setMsgUrl(toDoInfo.getUrl());
					
					Map<String,Object> params=new HashMap<>();
					// The platform user id travels alongside the open id in params under "uid".
					params.put("uid",wxUsers.get(i).getUserId());
					weixinqyMessageInfo.setParams(params);
					
					// An empty wrapped title leaves the title field unset rather than setting a
					// blank one.
					String title = DingdingCommonUtil.wrapContent(lang, toDoInfo.getTitle());// 标题超长处理
					if (!WfUtils.isEmpty(title)) {
						weixinqyMessageInfo.setTitle(title);
					}
					
					// 发送消息
					Map<String, Object> res = MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
					if (!(boolean) res.get("result")) {
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"take WeixinqyHandler has exception " + res.get("description"));
					}
				}
				
		}
			logger.info("createToDo--- push todo success taskId:" + toDoInfo.getTaskId());
		}
	}

	
	/**
	 * Stricter than createToDo: it throws when every rebuilt message is blank or when any
	 * message's users resolve to no accounts.
	 */
	public void sendMessage(MessageContext ctx, MessageInfo message) {
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		logger.info("send weixinqy message " + message);
		// 更新消息内容
		MessageServiceUtil.updateToDoMsgContent(config, message);
		// 重建消息
		List<MessageInfo> messages = YunzhijiaToDoUtil.rebuildMessage(message);
		// 判断消息内容是否为空
		if (MessageUtils.isBlankMessage(messages)) {
			logger.info("WeixinqyServiceHandler-- messagecontent is blank");
			throw new WFMessageServiceException(null, WFErrorCode.sendMsgWithoutContentError());
		}
		// 遍历所有消息分别推送
		for (MessageInfo messageInfo : messages) {
			// 拿到所有userID
			List<Long> userIds = messageInfo.getUserIds();
			// 查询企业微信用户信息
			List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
			if (wxUsers.isEmpty()) {
				logger.info("WeixinqyServiceHandler-- weixinqyuserid is blank");
				throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(), "weixinqyuserid is blank:" + userIds);
			}
			// Reached only when at least one account resolved; accounts whose open id is blank are
			// still skipped below.
			logger.info("WeixinqyServiceHandler-- :" + userIds.toString());
			for (int i = 0; i < wxUsers.size(); i++) {
				if(StringUtils.isNotBlank(wxUsers.get(i).getOpenId())){
			
					// 构造企业微信消息
					WeixinqyMessageInfo weixinqyMessageInfo = buildWeixinqyMessageInfo(messageInfo,wxUsers.get(i));
					// 发送消息
					Map<String, Object> res = MessageServiceHelper.sendWeixinqyMessage(weixinqyMessageInfo);
					if (!(boolean) res.get("result")) {
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"take WeixinqyHandler has exception " + res.get("description"));
					}
				}
			}
			// Logs the id of the original message, not that of the rebuilt messageInfo.
			logger.info("send msg success msgId:" + message.getId());
		}
	}
	
	/**
	 * Builds a COMMON message for one account. A null message id becomes 0. A link message with
	 * title, URL and the "uid" param is built only when the mobile content URL is non-blank;
	 * otherwise the message is plain text with no title or params.
	 */
	private WeixinqyMessageInfo buildWeixinqyMessageInfo(MessageInfo message,MessageUser messageUser) {


		WeixinqyMessageInfo messageInfo = new WeixinqyMessageInfo();
		messageInfo.setMsgId(message.getId() == null ? 0 : message.getId());
		messageInfo.setToAlluser(false);
		messageInfo.setUserIds(messageUser.getOpenId());
		messageInfo.setContent(message.getContent());
		messageInfo.setMsgType(COMMON);
		// 是否跳转
		if (StringUtils.isBlank(message.getMobContentUrl())) {
			messageInfo.setLinkMsg(false);
		}
		else {
			messageInfo.setLinkMsg(true);
			messageInfo.setMsgUrl(message.getMobContentUrl());
			messageInfo.setTitle(message.getTitle());
			
			Map<String,Object> params=new HashMap<>();
			params.put("uid",messageUser.getUserId());
			messageInfo.setParams(params);
		}
		return messageInfo;

	}
	

	
	/**
	 * Marks the task's to-do as handled for every resolved account. The id comes from the
	 * context's task id rather than from info.
	 */
	@Override
	public void dealToDo(MessageContext ctx, ToDoInfo info) {
		logger.info("update weixintask start");
		if(!WfConfigurationUtil.isEnabled(TYPE)){
			return;
		}
		
		List<Long> userIds = info.getUserIds();
		List<MessageUser> wxUsers=DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);//根据用户iD查询wx信息返回MessageUser
		// An empty lookup is an error here, because the to-do to update was addressed to these
		// users.
		if(wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is blank:"+userIds);
			throw new WFMessageServiceException(null,WFErrorCode.weixinqyMsgError(),"weixinqyuserid is blank:"+userIds);
		}
		for (int i = 0; i < wxUsers.size(); i++) {
			if(StringUtils.isNotBlank(wxUsers.get(i))){
				WeixinqyMessageInfo messageInfo=new WeixinqyMessageInfo();
				messageInfo.setMsgId(ctx.getTaskId());
				messageInfo.setMsgType(TODO);//设置消息类型为待办
				messageInfo.setUserIds(wxUsers.get(i).getOpenId());
				Map<String,Object> params=new HashMap<>();
				params.put("uid",wxUsers.get(i).getUserId());
				messageInfo.setParams(params);
				
				Map<String,Object> res=WeixinqyHandler.dealTodo(messageInfo);
				
				if(!(boolean)res.get("result")){
					throw new WFMessageServiceException(null,WFErrorCode.weixinqyMsgError(),"take WeixinqyHandler has exception "+res.get("description"));
				}
			}
		}
		logger.info("update todo state is success, msgId is " + ctx.getTaskId());
	
	}

	/**
	 * Builds the same request as dealToDo and sends it through the same dealTodo call. The only
	 * difference is that some failures are tolerated, as explained below.
	 */
	@Override
	public void deleteToDo(MessageContext ctx, ToDoInfo info) {
		logger.info("delete weixintask start");
		if(!WfConfigurationUtil.isEnabled(TYPE)) return;
		
		List<Long> userIds=info.getUserIds();
		List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);//根据用户id查询微信信息返回MessageUser
		if(wxUsers.isEmpty()) {
			logger.info("weixinqyuserid is blank:"+userIds);
			throw new WFMessageServiceException(null,WFErrorCode.weixinqyMsgError(),"weixinqyuserid is blank:"+userIds);
		}
		for (int i = 0; i < wxUsers.size(); i++) {
			if(StringUtils.isNotBlank(wxUsers.get(i))){
				WeixinqyMessageInfo messageInfo=new WeixinqyMessageInfo();
				messageInfo.setMsgId(ctx.getTaskId());
				messageInfo.setMsgType(TODO);
				messageInfo.setUserIds(wxUsers.get(i).getOpenId());
				Map<String,Object> params=new HashMap<>();
				params.put("uid", wxUsers.get(i).getUserId());
				messageInfo.setParams(params);
				Map<String, Object> res = WeixinqyHandler.dealTodo(messageInfo);
				
				if (!(boolean) res.get("result")) {
			
					// 删除后重建的用户任务处理失败时不抛出异常
					boolean del = ToDoInfo.State.DELETEANDCREATE.equals(info.getState()) && BpmnModelUtil.instanceofUserTaskOnly(getTaskCategory(info));
					if (!del) {
						// getTaskCategory is called again here, which repeats the task lookup.
						logger.info("ToDoInfo is :"+info.toString()+getTaskCategory(info));
						throw new WFMessageServiceException(null, WFErrorCode.weixinqyMsgError(),
								"delete WeixinHnadler has exception " + res.get("description"));
					}
				}
			}
		}
		logger.info("delete todo is success, msgId is " + ctx.getTaskId());
	}
	/**
	 * No empty check is made: if no accounts resolve, the loop does nothing and the call returns
	 * normally. A failure throws dealMessageError with the channel key and the description.
	 */
	@Override
	public void dealMessage(MessageContext ctx, MessageInfo message) {
		if (!WfConfigurationUtil.isEnabled(TYPE)) {
			return;
		}
		List<Long> userIds=message.getUserIds();
		List<MessageUser> wxUsers = DingdingCommonUtil.getOpenIds(userIds, WEIXINQYTYPEID);
		wxUsers.forEach((MessageUser wxUser)->{
			if(StringUtils.isNotBlank(wxUser)){
				WeixinqyMessageInfo messageInfo=new WeixinqyMessageInfo();
				messageInfo.setMsgId(message.getId());
				messageInfo.setUserIds(wxUser.getOpenId());
				messageInfo.setMsgType(COMMON);
				Map<String,Object> params=new HashMap<>();
				params.put("uid", wxUser.getUserId());
				messageInfo.setParams(params);

				Map<String, Object> res= WeixinqyHandler.dealTodo(messageInfo);
				if (!(boolean) res.get("result")) {
					logger.info("messageInfo is :" + message.toString());
					throw new WFMessageServiceException(null, WFErrorCode.dealMessageError(), TYPE, res.get("description"));
				}
			}
		});
	}
	/**
	 * Accepts every message regardless of its content or params.
	 */
	@Override
	public boolean canDealMessage(MessageInfo message, Map<String, Object> param) {
		return true;
	}
	/**
	 * Looks up the task by the to-do's task id. Returns null when no task is found, and that null
	 * is then passed to instanceofUserTaskOnly.
	 */
	private String getTaskCategory(ToDoInfo info) {
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
		if(task != null)
			return task.getCategory();
		return null;
	}
	
}
