/*
 * Drives DingTalk integration: to-do and approval-instance lifecycle, work notifications and task
 * queries. Every public entry point follows the same sequence. It looks up the "dingding" channel
 * in MsgServiceCache, gets an access token from AccessTokenUtils with the channel's appkey and
 * appsecret, and calls a Dingding*Utils helper. It then turns a non-zero errcode into a localized
 * failure map through MessageUtils.wrapResult. Creating a to-do must run in a fixed order: rewrite
 * the links, create the approval template if there is none, create the process instance if there
 * is no id, then create the task. Each step stores its identifiers on the DingdingTodoInfo so the
 * next step can use them.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONObject;
import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiProcessWorkrecordTaskQueryRequest;
import com.dingtalk.api.response.OapiProcessWorkrecordTaskQueryResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.DingdingMessageInfo;
import kd.bos.message.api.DingdingTodoInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.DingdingMessageUtils;
import kd.bos.message.service.utils.DingdingProcessInstanceUtils;
import kd.bos.message.service.utils.DingdingTemplateUtils;
import kd.bos.message.service.utils.DingdingTodoUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.service.utils.TodoResult;
import kd.bos.message.service.utils.TodoStatus;
import kd.bos.util.RevProxyUtil;

/**
 * 钉钉处理类
 */
public class DingdingHandler {

	private static Log logger = LogFactory.getLog(DingdingHandler.class);

	/**
	 * Used both as the cache key for the channel configuration and as the first argument to the
	 * token lookup, so both must use the same name.
	 */
	private static final  String DINGDING = "dingding";
	private static final String DINGDINGHANDLER_0 = "DingdingHandler_0";
	private static final String TOKENISNULL = "accessToken is null, send messsgae is terminated";
	private static final  String ERRORCODE = "errcode";
	private static final String ERRORMSG = "errmsg";
	private static final  String RESULT = "result";
	private static final  String SUCCESS = "success";
	
	/**
	 * The localized text is loaded on every call instead of once in a constant.
	 */
	private static String getNotConfiguredTip() {
		return ResManager.loadKDString("未配置钉钉服务，请在系统管理-消息平台检查", DINGDINGHANDLER_0,
        	    "bos-mservice-message", new Object[0]);
	}

	/**
	 * 创建钉钉待办
	 * 
	 * @param todoInfo
	 * @return
	 */
	public static Map<String, Object> createtodo(DingdingTodoInfo todoInfo) {
		logger.info("DingdingHandler--createtodo--推送企业待办任务" + todoInfo);
		// Returns the "not configured" tip without throwing when no DingTalk channel is cached.
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}
		wrapDingdingTaskUrl(todoInfo, dingCacheInfo);
		logger.info("DingdingHandler--createtodo--钉钉待办链接：" + maskSecret(todoInfo.getTodoUrl(), dingCacheInfo));
		// 获取轻应用id
		Long agentId = Long.valueOf(dingCacheInfo.getAgentid());

		// 获取token
		String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
				dingCacheInfo.getAppsecret(), null);
		if (StringUtils.isBlank(accessToken)) {
			return MessageUtils.wrapResult(TOKENISNULL);
		}
		// 模板code
		String processCode = null;
		if (!todoInfo.isHasDingTpl()) {
			// 发送请求
			JSONObject tplResult = DingdingTemplateUtils.createTemplate(agentId, accessToken, todoInfo);
			if(tplResult.getInteger(ERRORCODE) != 0){
				return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建审批模板失败：%s",
						"DingdingHandler_1", "bos-mservice-message",  new Object[0]), tplResult.getString(ERRORMSG)));
			}
			processCode = tplResult.getJSONObject(RESULT).getString("process_code");
			wrapTemplate(processCode, dingCacheInfo, todoInfo);
		}

		// A caller-supplied instance id skips instance creation, and the task is attached to that
		// existing instance.
		if (StringUtils.isBlank(todoInfo.getProcessInstanceId())) {
			// 创建审批实例
			JSONObject insatnceResult = DingdingProcessInstanceUtils.createProcessInstance(agentId, accessToken,
					todoInfo);
			
			logger.info("创建审批实例返回信息" + insatnceResult.toString());
			if(insatnceResult.getInteger(ERRORCODE) != 0){
				return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建审批实例失败：%s",
						"DingdingHandler_2", "bos-mservice-message",  new Object[0]), insatnceResult.getString(ERRORMSG)));
			}
			String processInstanceId = insatnceResult.getJSONObject(RESULT).getString("process_instance_id");
			todoInfo.setProcessInstanceId(processInstanceId);
		}
		
		
		
		// 发送请求创建待办任务
		JSONObject todoResult = DingdingTodoUtils.createTodo(agentId, accessToken, todoInfo);
		// Each remote step returns early on a non-zero errcode. Objects created by earlier steps,
		// such as a new template, stay in place.
		if(todoResult.getInteger(ERRORCODE) != 0){
			return MessageUtils.wrapResult(String.format(ResManager.loadKDString("创建待办失败：%s",
					"DingdingHandler_3", "bos-mservice-message",  new Object[0]), todoResult.getString(ERRORMSG)));
		}
		logger.info("创建钉钉待办返回信息" + todoResult.toString());
		Map<String, Object> result = MessageUtils.wrapResult(SUCCESS);
		// Only the first task of the returned "tasks" array is reported. The instance id and
		// template code go back too, so the caller can keep them for later updates.
		result.put("taskid", todoResult.getJSONArray("tasks").getJSONObject(0).getString("task_id"));
		result.put("processinstanceid", todoInfo.getProcessInstanceId());
		result.put("tplid", todoInfo.getTplProcessCode());
		return result;

	}

	/**
	 * 更新钉钉待办
	 * 
	 * @param processInstanceId
	 * @param taskId
	 * @return
	 */
	public static Map<String, Object> dealTodo(String processInstanceId, Long taskId) {
		// Marks the task COMPLETED with result AGREE. Neither the status nor the result can be
		// chosen by the caller.
		logger.info("DingdingHandler--dealTodo--处理待办状态 " + processInstanceId + " taskId: " + taskId);
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}
		// 获取轻应用id
		Long agentId = Long.valueOf(dingCacheInfo.getAgentid());

		// 获取token
		String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
				dingCacheInfo.getAppsecret(), null);
		if (StringUtils.isBlank(accessToken)) {
			return MessageUtils.wrapResult(TOKENISNULL);
		}
		// 状态
		String status = TodoStatus.COMPLETED.getNumber();
		// 待办结果
		String result = TodoResult.AGREE.getNumber();
		// 提交待办任务
		JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId, accessToken, processInstanceId, taskId, status,
				result);
		logger.info("处理钉钉待办返回信息" + todoResult.toString());
		if(todoResult.getInteger(ERRORCODE) != 0){
			return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败：%s",
					"DingdingHandler_4", "bos-mservice-message",  new Object[0]), todoResult.getString(ERRORMSG)));
		}
		return MessageUtils.wrapResult(SUCCESS);
	}
	
	/**
	 * 删除钉钉待办
	 * 
	 * @param processInstanceId
	 * @param taskId
	 * @return
	 */
	public static Map<String, Object> deleteTodo(String processInstanceId, Long taskId) {
		logger.info("DingdingHandler--dealTodo--处理待办状态 " + processInstanceId + " taskId: " + taskId);
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}
		// 获取轻应用id
		Long agentId = Long.valueOf(dingCacheInfo.getAgentid());

		// 获取token
		String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
				dingCacheInfo.getAppsecret(), null);
		if (StringUtils.isBlank(accessToken)) {
			return MessageUtils.wrapResult(TOKENISNULL);
		}
		// The status sent to updateTodoStatus is the one in force at the call, CANCELED, always
		// paired with result AGREE.
		String status = TodoStatus.TERMINATED.getNumber();
		// 待办结果
		String result = TodoResult.AGREE.getNumber();
		status = TodoStatus.CANCELED.getNumber();
		// 提交待办任务
		JSONObject todoResult = DingdingTodoUtils.updateTodoStatus(agentId, accessToken, processInstanceId, taskId, status,
				result);
		logger.info("删除钉钉待办返回信息" + todoResult.toString());
		if(todoResult.getInteger(ERRORCODE) != 0){
			return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新待办状态失败：%s",
					"DingdingHandler_4", "bos-mservice-message",  new Object[0]), todoResult.getString(ERRORMSG)));
		}
		return MessageUtils.wrapResult(SUCCESS);
	}

	/**
	 * close审批实例
	 * 
	 * @param processInstState
	 * @param dingProcessInstanceId
	 * @return
	 */
	public static Map<String, Object> updateDingProcessInstanceState(String processInstState,
			String dingProcessInstanceId) {
		logger.info("DingdingHandler--dealTodo--update钉钉实例状态 " + dingProcessInstanceId);
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}
		// The agentid is checked here so that a blank value gives a message instead of reaching
		// Long.valueOf, which throws NumberFormatException on an empty string.
		if (StringUtils.isBlank(dingCacheInfo.getAgentid())) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置钉钉轻应用。", "DingdingHandler_7",
					"bos-mservice-message", new Object[0]));
		}
		// 获取轻应用id
		Long agentId = Long.valueOf(dingCacheInfo.getAgentid());

		// 获取token
		String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
				dingCacheInfo.getAppsecret(), null);
		if (StringUtils.isBlank(accessToken)) {
			return MessageUtils.wrapResult(TOKENISNULL);
		}
		// 状态
		String status = TodoStatus.COMPLETED.getNumber();
		// 待办结果
		String result = TodoResult.AGREE.getNumber();
		// Any state other than "terminate" (case-insensitive) closes the instance as COMPLETED.
		// The result sent is always AGREE.
		if (processInstState.equalsIgnoreCase("terminate")) {
			status = TodoStatus.TERMINATED.getNumber();
		}
		// close审批实例
		JSONObject processInstanceResult = DingdingProcessInstanceUtils.updateProcessInstanceStatus(agentId,
				accessToken, dingProcessInstanceId, status, result);
		logger.info("更新钉钉实例信息返回信息" + processInstanceResult.toString());
		if(processInstanceResult.getInteger(ERRORCODE) != 0){
			return MessageUtils.wrapResult(String.format(ResManager.loadKDString("更新实例状态失败：%s",
					"DingdingHandler_5", "bos-mservice-message",  new Object[0]), processInstanceResult.getString(ERRORMSG)));
		}
		return MessageUtils.wrapResult(SUCCESS);
	}

	/**
	 * 发送钉钉非待办消息
	 * 
	 * @param messageInfo
	 * @return
	 */
	public static Map<String, Object> sendMessage(DingdingMessageInfo messageInfo) {
		logger.info("DingdingHandler--sendMessage--推送企业通知" + messageInfo);
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}
		// Only link messages get their URL rewritten. This happens before the try block, so an
		// exception during the rewrite is not turned into a result map.
		if (messageInfo.isLinkMsg()) {
			wrapDingMsgUrl(messageInfo, dingCacheInfo);
			logger.info("DingdingHandler--sendMessage--钉钉消息链接：" + maskSecret(messageInfo.getMsgUrl(), dingCacheInfo));
		}
		Map<String, Object> rs = new HashMap<String, Object>();
		// Exceptions from token retrieval, agentid parsing or sending are caught, and their
		// message becomes the result text.
		try {
			// 获取token
			String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
					dingCacheInfo.getAppsecret(), null);
			if (StringUtils.isBlank(accessToken)) {
				return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
			}
			// 获取轻应用id
			Long agentId = Long.valueOf(dingCacheInfo.getAgentid());
			// 发送消息
			JSONObject result = DingdingMessageUtils.sendMessage(agentId, accessToken, messageInfo);
			logger.info("发送钉钉消息返回信息" + result.toString());
			if(result.getInteger(ERRORCODE) != 0){
				return MessageUtils.wrapResult(String.format(ResManager.loadKDString("发送企业通知失败：%s",
						"DingdingHandler_6", "bos-mservice-message",  new Object[0]), result.getString(ERRORMSG)));
			}
			logger.info("DingdingHandler--sendMessage--推送企业通知success");
			rs = MessageUtils.wrapResult(SUCCESS);
			rs.put("msgid", result.getString("task_id"));
		} catch (Exception e) {
			rs = MessageUtils.wrapResult(e.getMessage());
		}
		return rs;
	}

	/**
	 * 查询钉钉待办
	 * 
	 * @param openId
	 * @param offSet
	 * @param count
	 * @param status
	 * @return
	 */
	public static Map<String, Object> queryDDTask(String openId, long offSet, long count, long status) {
		// Unlike the other methods, this one builds the response map itself instead of using
		// wrapResult. It copies errcode and errmsg through even when they signal failure.
		Map<String, Object> retMap = new HashMap<String, Object>();
		MsgChannelInfo dingCacheInfo = MsgServiceCache.getMsgChannel(DINGDING);
		if (dingCacheInfo == null) {
			return MessageUtils.wrapResult(getNotConfiguredTip());
		}

		// 获取token
		String accessToken = AccessTokenUtils.getDinddingAccessToken(DINGDING, dingCacheInfo.getAppkey(),
				dingCacheInfo.getAppsecret(), null);
		if (StringUtils.isBlank(accessToken)) {
			return MessageUtils.wrapResult(TOKENISNULL);
		}
		// The offset, count and status values are passed to the DingTalk SDK request unchanged.
		OapiProcessWorkrecordTaskQueryRequest req = new OapiProcessWorkrecordTaskQueryRequest();
		req.setUserid(openId);
		req.setOffset(offSet);
		req.setCount(count);
		req.setStatus(status);

		try {
			String ddDomain = MessageServiceProperties.ddDomain;
			// The endpoint is built from the configured DingTalk domain. addSlash ensures a
			// separator before the API path, and wrapDingdingUrl then adjusts the full URL.
			String url = RevProxyUtil.addSlash(ddDomain) + "topapi/process/workrecord/task/query";
			
			DingTalkClient client = new DefaultDingTalkClient(DingdingMessageUtils.wrapDingdingUrl(url));
			OapiProcessWorkrecordTaskQueryResponse rsp = client.execute(req, accessToken);

			retMap.put(ERRORCODE, rsp.getErrcode());
			retMap.put(ERRORMSG, rsp.getErrmsg());

			List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
			OapiProcessWorkrecordTaskQueryResponse.PageResult result = rsp.getResult();
			// has_more is set only when the response contains a page result. The "result" key is
			// always present, as an empty list if there are no records.
			if (null != result) {
				retMap.put("has_more", result.getHasMore());
				List<OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo> resultList = result.getList();
				List<OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo> formList = resultList;
				if (null != formList && formList.size() > 0) {
					for (OapiProcessWorkrecordTaskQueryResponse.WorkRecordVo f : formList) {

						// Each work record becomes a flat string map with the keys taskId,
						// instanceId, title and url.
						Map<String, String> m = new HashMap<String, String>();

						m.put("taskId", f.getTaskId());
						m.put("instanceId", f.getInstanceId());
						m.put("title", f.getTitle());

						m.put("url", f.getUrl());
						resultData.add(m);
					}
				}

			}
			retMap.put(RESULT, resultData);
		} catch (Exception e) {
			// On any exception the partly filled map is discarded and replaced by a wrapped error
			// message.
			retMap = MessageUtils.wrapResult(e.getMessage());
		}

		return retMap;
	}

	/**
	 * 查询消息最新状态
	 * 
	 * @return
	 */
	public static Map<String, Object> checkMessageResult() {
		return null;
	}

	/**
	 * 钉钉撤回企业通知
	 * 
	 * @return
	 */
	public static Map<String, Object> recallMessage() {

		return null;
	}

	private static void wrapTemplate(String processCode, MsgChannelInfo dingCacheInfo, DingdingTodoInfo todoInfo) {
		// The dingCacheInfo parameter is not read. The method only records the new template code
		// and marks the template as present.
		todoInfo.setTplProcessCode(processCode);
		todoInfo.setHasDingTpl(true);
	}

	// 日志输出前隐藏链接中的 appsecret
	private static String maskSecret(String url, MsgChannelInfo dingCacheInfo) {
		// Used only to hide the appsecret in log output.
		String secret = dingCacheInfo.getAppsecret();
		// A blank secret is skipped because String.replace with an empty target would insert "***"
		// between every character.
		if (url == null || StringUtils.isBlank(secret)) {
			return url;
		}
		return url.replace(secret, "***");
	}

	private static void wrapDingMsgUrl(DingdingMessageInfo messageInfo, MsgChannelInfo dingCacheInfo) {
		String messageUrl = messageInfo.getMsgUrl();
		// The same corp/app parameters as handleUrl, but no parameters are removed.
		String url1 = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey()
				+ "&agentid=" + dingCacheInfo.getAgentid();
		String urlPart = "?" + url1 + "&";

		// Every "?" is replaced. "x?a=1" becomes "x?&apptype=dd&corpid=C&appkey=K&agentid=A&a=1",
		// and "&device=mob" is appended after that.
		messageUrl = messageUrl.replace("?", urlPart);
		messageUrl = messageUrl + "&device=mob";

		String urlEncodeKey = "";
		try {
			urlEncodeKey = URLEncoder.encode(messageUrl, StandardCharsets.UTF_8.name());
			StringBuffer sb = new StringBuffer();
			sb.append("dingtalk://dingtalkclient/page/link?url=");
			sb.append(urlEncodeKey);
			sb.append("&pc_slide=");
			sb.append(messageInfo.isOpenInDing() ? "true" : "false");
			messageInfo.setMsgUrl(sb.toString());
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, msgUrl stays as the plain rewritten link. In practice UTF-8 is
			// always supported.
			logger.info("wrapDingMsgUrl--企业通知链接encode异常，msg:" + e.getMessage());
		}
	}

	private static void wrapDingdingTaskUrl(DingdingTodoInfo todoInfo, MsgChannelInfo dingCacheInfo) {
		String todoUrl = todoInfo.getTodoUrl();
		todoInfo.setTodoUrl(handleUrl(todoUrl, dingCacheInfo));
		String processInstUrl = todoInfo.getInstanceUrl();
		if (processInstUrl != null && StringUtils.isNotBlank(processInstUrl)) {
			todoInfo.setInstanceUrl(handleUrl(processInstUrl, dingCacheInfo));
		}
	}

	private static String handleUrl(String originalUrl, MsgChannelInfo dingCacheInfo) {
		// Shared parameter block. The values come straight from the cached channel and are not
		// encoded.
		String url1 = "&apptype=dd&corpid=" + dingCacheInfo.getCorpid() + "&appkey=" + dingCacheInfo.getAppkey()
				+ "&agentid=" + dingCacheInfo.getAgentid();
		String urlPart = "?" + url1 + "&";

		// A URL without "?" gets no parameters inserted. In that case only "&device=mob" is
		// appended.
		originalUrl = originalUrl.replace("?", urlPart);

		// 去除 appId，formId，pCaption，fromyzj（保留 mb_formId）
		String[] todoUrlParam = originalUrl.split("&");
		StringBuilder sb = new StringBuilder();
		for (String up : todoUrlParam) {
			// Example: "...?&apptype=dd&...&appId=1&formId=f&mb_formId=m&a=b" keeps mb_formId=m,
			// because it contains "formId=" but also "mb_formId", and drops appId=1 and formId=f.
			if (up.contains("appId=") || up.contains("formId=") || up.contains("pCaption=") || up.contains("fromyzj=")) {
				if (up.contains("mb_formId"))
					sb.append(up).append("&");
			} else {
				sb.append(up).append("&");
			}
		}
		// Each kept part already ends with "&", so device=mob ends the URL without a trailing
		// separator.
		sb.append("device=mob");
		return sb.toString();
	}
}
