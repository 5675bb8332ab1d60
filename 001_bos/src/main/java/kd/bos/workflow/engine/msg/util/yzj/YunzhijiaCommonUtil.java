package kd.bos.workflow.engine.msg.util.yzj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.engine.msg.model.yzj.MessageUser;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoProperty;
import kd.bos.workflow.engine.msg.model.yzj.YzjToDoState;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFMessageServiceException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 
 * 云之家工具类
 *
 */
public final class YunzhijiaCommonUtil {
	private static Log logger = LogFactory.getLog(YunzhijiaCommonUtil.class);
	
	/**
	 * Channel type values matched against the type argument of most methods. YUNZHIJIA selects
	 * app-scoped authentication, YUNZHIJIAECO the enterprise-secret scope, and YUNZHIJIANEW the
	 * gateway request path. FLOWASSIST is the channel key handed to the WfConfigurationUtil
	 * lookups.
	 */
	public static final String FLOWASSIST = "flowassist";
	public static final String YUNZHIJIA = "yunzhijia";
	public static final String YUNZHIJIAECO = "yunzhijiaeco";
	public static final String YUNZHIJIANEW = "yunzhijiaup";
	public static final String OPENDEVICEPROPCANCHANGE  = "msg.yzj.OpenDevicePropCanChange";
	/**
	 * Key of the wf_confcenter row whose value is a JSON array of app-switch records, read by
	 * getChannelAppInfo.
	 */
	public static final String YZJAPPIDCHANGEINFO = "msg.channel.yzjappidchange";
	public static final String CONFCENTER = "wf_confcenter";
	/**
	 * Entity holding one row per light-app id and bill entity number once a template has been
	 * initialised, so initNewYzjTemplate sends INIT only once for each pair.
	 */
	public static final String YUNZHIJIANEWTPL = "msg_yzjtpl";
	
	private static final String ERRORINFO = "errorInfo";
	/**
	 * The same key is read from the check reply's data and written into the map built by
	 * checkToDoResult, where checkUserToDo reads it back.
	 */
	private static final String UNDEALCOUNT	= "undelCount";
	private static final String APPID = "appId";
	/**
	 * Header values set by each caller of doPost in this class: a UTF-8 JSON body, with a JSON
	 * reply expected.
	 */
	private static final String CHARSETTYPE = "application/json; charset=utf-8";	
	private static final String CONTENTTYPE = "Content-Type";
	private static final String APPLICATIONJSON = "application/json";
	private static final String ACCEPT = "Accept";
	private static final String SUCCESS = "success";
	private static final String VALUE ="value";
	private static final String RESULTISNULL = "result is null!";
	private static final String DOPOSTRESULTISNULL = "doPostWithAuth result is null!";
	private static final String YUNZHIJIACOMMONUTIL7 = "YunzhijiaCommonUtil_7";
	private static final String APPIDPART  ="&appId=";
	private static final String FLOWID = "flowId";
	private static final String BODYDATAIS = "body data is :";
	private static final String TODOTITLE="toDoTitle";
	private static final String ISTEMPLATE = "isTemplate";
	private static final String ENTITYNAME = "entityname";
	private static final String SUBJECT = "subject";
	private static final String STR_SENDMESSAGETONOTIFYCENTER = "sendmessagetonotifycenter";
	/**
	 * Gateway paths for the YUNZHIJIANEW channel; sendHttpRequest(JSONObject, String) picks one by
	 * operation name and prefixes it with the domain through editYzjupUrlWithDomain before
	 * posting.
	 */
	public static final String YUNZHIJIAUPCREATURL = "/gateway/flowcenter/native/todo/send";
	public static final String YUNZHIJIAUPDEALURL = "/gateway/flowcenter/native/todo/done";
	public static final String YUNZHIJIAUPDELATEURL = "/gateway/flowcenter/native/todo/delete";
	public static final String YUNZHIJIAUPINITURL = "/gateway/flowcenter/native/init";
	public static final String YUNZHIJIAUPDELETEPROCESSURL = "/gateway/flowcenter/native/instance/delete";
	public static final String YUNZHIJIAUPFINISHURL = "/gateway/flowcenter/native/instance/finish";
	public static final String YUNZHIJIAUPRESETURL = "/gateway/flowcenter/native/instance/reset";
	public static final String YUNZHIJIAUPCOPYSENDURL = "/gateway/flowcenter/native/carboncopy/send";
	//标记抄送已读
	public static final String YUNZHIJIAUPCOPYSENDFINISHURL = "/gateway/flowcenter/native/carboncopy/read";
	/**
	 * Token endpoint path, also prefixed with the domain before use; a good reply carries the
	 * token in data.accessToken.
	 */
	public static final String AUTHURL = "/gateway/oauth2/token/getAccessToken";
	/**
	 * Notification-center paths; requests to them authenticate with the light-app id and secret,
	 * not with the approval app key used for the to-do paths.
	 */
	public static final String SENDMSGTONOTIFYCENTERURL = "/gateway/newtodo/open/generatetodo.json";
	public static final String DEALMESSAGE = "/gateway/newtodo/open/action.json";
	
	/**
	 * Creates one remote to-do for all receivers of the task in a single request. The URL is
	 * decorated first so the body carries the final link, the first property supplies the endpoint
	 * and credentials, and the open ids of every property go into that one body. Receivers that
	 * got no property are only logged. If transformToDo itself throws, the finally block still
	 * runs with the empty list created here.
	 */
	public static void createUserToDo(MessageContext ctx,ToDoInfo info,YzjToDoState todoState,String type){
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
		boolean success = true;
		try {			
			embellishTodoUrl(info, null, type);
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info,todoState,type);
			List<String> userOpenIdList = new ArrayList<>();
			List<String> userNameList = new ArrayList<>();
			// Working copy of the receiver ids; every id that produced a property is removed
			// below, so the ids left after the loop belong to users for whom no property was
			// built.
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());

			// With no properties no request is sent, and the success branch of finally runs with
			// an empty list.
			if (null != yzjToDoProperties && yzjToDoProperties.size()>0){
				for (YzjToDoProperty todoProperty : yzjToDoProperties) {
					userOpenIdList.add(todoProperty.getOpenId());
					userNameList.add(todoProperty.getUserName());
					// Long.valueOf makes this remove(Object), which removes the id by value rather
					// than by position in the list.
					userIds.remove(Long.valueOf(todoProperty.getUserid()));
				}
				YzjToDoProperty todoProperty = yzjToDoProperties.get(0);
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, todoProperty, userOpenIdList,todoState,type);

				JSONObject result = sendHttpRequest(todoProperty, yzjBodyData,todoState,type);
                // A null reply, or one with no true success flag, aborts here; the catch rewraps
                // the error and the finally block records the properties as failed.
                if (fail(result)) {
                	throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
                }
				if (userIds.size() != 0){
					logger.info(String.format("用户[%s]数据库中缺少openid", userIds.toString()));
				}
			
			}
			logger.info("云之家createToDo is ok , url is:"+info.getUrl());
			addCreateTODOLog(ctx.getTaskId(), userNameList);
		} catch (Exception e) {
			success = false;
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		} finally {
			if (success) {		
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState,type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState,type);
			}
		}
	}
	
	/**
	 * Moves each user's remote to-do to the given state (deal or delete) with one request per
	 * property instead of one shared request. A property whose type is YUNZHIJIANEW goes through
	 * the gateway path keyed by the state number; any other property uses its own handle URL.
	 * failNew lets a delete pass on two tolerated error codes, and after each accepted reply the
	 * same change is replayed under any switched apps.
	 */
	public static void updateUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState,String type) {
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState,type);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			if (yzjToDoProperties.size() > 0) {				
				for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
					JSONObject result;
					// The property's own type picks the path here; the type argument is used only
					// for the switched-app replay and for the record written in finally.
					if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null,
								todoState);
						result = sendHttpRequest(yzjBodyData, todoState.getNumber());
					} else {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null,
								todoState, yzjToDoProperty.getType());
						result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState, yzjToDoProperty.getType());
					}
					if (failNew(result, todoState)) {
						throw new KDException(WFErrorCode.httpRequestWrongResponse(),
								result == null ? DOPOSTRESULTISNULL : result.toJSONString());
					}
					userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
					// 判断是否从使用轻应用切换成新的轻应用
					updateToDoStateOfSwitchApp(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type);
					String logInfo = null;
					if (YzjToDoState.DEAL == todoState) {						
						logger.info(String.format("任务[%s-%s]待办被处理", ctx.getTaskId(), yzjToDoProperty.getUserName()));
						logInfo = String.format(ResManager.loadKDString("用户 %s 的待办变为已办调用成功",
								"YunzhijiaCommonUtil_6", "bos-wf-engine", new Object[0]), yzjToDoProperty.getUserName());
					
					} else {						
						logger.info(String.format("任务[%s-%s]待办被直接删除", ctx.getTaskId(), yzjToDoProperty.getUserName()));
						logInfo = String.format(ResManager.loadKDString("将用户 %s 待办直接删除",
										"YunzhijiaCommonUtil_9", "bos-wf-engine", new Object[0]),
								yzjToDoProperty.getUserName());
					}
				}
				logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(), RequestContext.get().getTraceId()));
				// Checked only after the loop, so every user who does have an open id has already
				// been updated remotely when this throws, and the finally block then reports all
				// properties as failed.
				if (userIds.size() != 0) {
					if (YzjToDoState.DEAL == todoState) {
						throw new WFMessageServiceException(
								new KDBizException(ResManager.loadKDString("用户没有openId，待办变已办失败！",
										"YunzhijiaCommonUtil_7", "bos-wf-engine", new Object[0])), WFErrorCode.yzjCheckUserOpenIdError(),
								String.format(ResManager.loadKDString("用户 %s 没有openId，待办变已办失败!",
										"YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]), userIds.toString()));
					} else {
						throw new WFMessageServiceException(
								new KDBizException(ResManager.loadKDString("用户没有openId，删除待办失败！",
										"YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])),
								WFErrorCode.yzjCheckUserOpenIdError(),
								String.format(ResManager.loadKDString("用户 %s 没有openId，删除待办失败!",
										"YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]), userIds.toString()));
					}
				}
			}
		} catch (Exception e) {
			success = false;
			logger.info("update todo is fail and the msg is " + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState,type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState,type);
			}
		}
	}
	
	/**
	 * Asks the remote service, one property at a time, whether the to-do has been handled;
	 * sendHttpRequest uses the check URL because the state is not create, deal or delete. When
	 * checkToDoResult reports a problem, any undealt items are first pushed to deal, and then the
	 * check is retried under each switched app. The method fails only if none of those retries
	 * passes, and users with no property are only logged.
	 */
	public static void checkUserToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState,String type){
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info,todoState,type);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
				JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, todoState,type);
				JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData,todoState,type);
				logger.info(String.format("使用系统配置的APPID Check！SourceId: %s, userId: %s",
						yzjToDoProperty.getAppId(), yzjToDoProperty.getUserid()));		
				// A reply with no data object, or one whose check flag is false, also comes back
				// with an errorInfo entry.
				JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));//检查待办状态
				userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));
				
				if (StringUtils.isNotBlank(checkResult.getString(ERRORINFO))) {	
					// The count is present only when the check ran and counted items. For example,
					// dealCount 0 and undelCount 2 sends a DEAL request under the current
					// credentials before the switched-app retry; that DEAL reply is not examined.
					if (StringUtils.isNotBlank(checkResult.getString(UNDEALCOUNT)) && checkResult.getInteger(UNDEALCOUNT) > 0) {
						JSONObject dealData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null, YzjToDoState.DEAL,type);
						sendHttpRequest(yzjToDoProperty, dealData, YzjToDoState.DEAL,type);	
					}
					// Saved because checkUserToDoByOldAppInfo overwrites appId and appSecret on
					// this same object; they are put back after a passing retry, so the finally
					// block records the property under its own app.
					String appId = yzjToDoProperty.getAppId();
					String appSecret = yzjToDoProperty.getAppSecret();
					if (!checkUserToDoByOldAppInfo(info, ctx.getCreateDate(), yzjToDoProperty, todoState, type)) {
						throw new WFMessageServiceException(null, WFErrorCode.yzjcheckTodoError(), checkResult.getString(ERRORINFO));
					}		
					yzjToDoProperty.setAppId(appId);
					yzjToDoProperty.setAppSecret(appSecret);		
				}
				logger.info(String.format("任务[%s-%s]待办变为已办成功", ctx.getTaskId(), yzjToDoProperty.getUserName()));
			}

			// Unlike updateUserToDo, missing open ids are only logged here and do not throw.
			if (userIds.size() != 0){
				logger.info(String.format(ResManager.loadKDString("用户 %s 没有openId，检测待办失败!",
						"YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]), userIds.toString()));
			}
		} catch (Exception e) {
			success = false;
			logger.info("check todo is fail and the msg is " + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjcheckTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState,type);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState,type);
			}
		}
	}

	/**
	 * Retries the check under each switch record whose switchDate is later than the task's
	 * creation date, in array order, and returns true at the first reply that checkToDoResult
	 * accepts. Each attempt overwrites appId and appSecret on the passed property, so the caller
	 * has to restore them. Returns false when there are no switch records or no attempt passes.
	 */
	private static boolean checkUserToDoByOldAppInfo(ToDoInfo todoInfo, Date taskDate, YzjToDoProperty yzjToDoProperty,
			YzjToDoState todoState, String type) {
		boolean checkDealIsOk = false;
		JSONArray appInfos = getChannelAppInfo();
		if (appInfos != null) {
			for (int i = 0; i < appInfos.size(); i++) {
				JSONObject appInfo = appInfos.getJSONObject(i);
				if (taskDate.before(appInfo.getDate("switchDate"))) {
					yzjToDoProperty.setAppId(appInfo.getString(APPID));
					yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));
					JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null,
							todoState, type);
					JSONObject result = sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);
					logger.info(String.format("使用旧的APPID: %s Check待办状态] SourceId: %s, UserId: %s",
							appInfo.getString(APPID), yzjToDoProperty.getTaskId(), yzjToDoProperty.getUserid()));
					JSONObject checkResult = checkToDoResult(result, Long.valueOf(yzjToDoProperty.getTaskId()));
					if (StringUtils.isBlank(checkResult.getString(ERRORINFO))) {
						checkDealIsOk = true;
						break;
					}
				}
			}
		}
		return checkDealIsOk;
	}

	/**
	 * Replays the state change under every switch record whose switchDate is later than taskDate.
	 * Unlike the check variant, it does not stop at the first success and it ignores the replies.
	 * It overwrites appId and appSecret on the passed property without restoring them, so the
	 * caller's later reads of that object, including updateYzjTodoState, see the last matching
	 * app's values. Any exception is logged and swallowed.
	 */
	private static void updateToDoStateOfSwitchApp(ToDoInfo todoInfo, Date taskDate,
			YzjToDoProperty yzjToDoProperty, YzjToDoState todoState, String type) {
		try {
			if (taskDate != null && YUNZHIJIA.equalsIgnoreCase(type)) {
				JSONArray appInfos = getChannelAppInfo();
				if (appInfos != null) {
					for (int i = 0; i < appInfos.size(); i++) {
						JSONObject appInfo = appInfos.getJSONObject(i);
						if (taskDate.before(appInfo.getDate("switchDate"))) {
							yzjToDoProperty.setAppId(appInfo.getString(APPID));
							yzjToDoProperty.setAppSecret(appInfo.getString("appSecret"));
							JSONObject bodyData = YunzhijiaToDoUtil.buildYzjBodyData(todoInfo, yzjToDoProperty, null,
									todoState, type);
							sendHttpRequest(yzjToDoProperty, bodyData, todoState, type);							
						}
					}
				}
			}
		} catch (Exception e) {
			logger.info(String.format("使用旧的轻应用更新待办抛出异常:[%s]", e.getMessage()));
		}
	}
	
	/**
	 * Reduces a check reply to a map whose errorInfo is blank when the to-do counts as handled.
	 * With check true: dealCount 1 and undelCount 0 gives an empty map, and dealCount 0 and
	 * undelCount 0 stores errorInfo as null, which also passes. dealCount 0 with undelCount 3, or
	 * dealCount 2 with undelCount 1, stores both counts plus a message. With check false the
	 * remote errormsg is wrapped into errorInfo, and a missing data object is reported as an error
	 * as well.
	 */
	private static JSONObject checkToDoResult(JSONObject result, Long TaskId) {
		JSONObject checkResult = new JSONObject();
		JSONObject data = (JSONObject) result.get("data");
		if (data != null) {
			boolean check = data.getBoolean("check");
			if (check){
				int dealCount = data.getIntValue("dealCount");
				int undelCount = data.getIntValue(UNDEALCOUNT);
				if (dealCount < 1 || undelCount != 0){
					//已办和未办数量都为0时不视为失败
					if (dealCount == 0 && undelCount == 0) {
						checkResult.put(ERRORINFO, null);
					} else{
						checkResult.put("dealCount", dealCount);
						checkResult.put(UNDEALCOUNT, undelCount);
						checkResult.put(ERRORINFO, String.format(ResManager.loadKDString("待办处理失败！ dealCount: %1$s; undelCount: %2$s",
								"YunzhijiaCommonUtil_3", "bos-wf-engine", new Object[0]), dealCount, undelCount));
					}
				}	
			} else {
				checkResult.put(ERRORINFO, String.format(ResManager.loadKDString("状态查询失败！原因：%s",
						"YunzhijiaCommonUtil_4", "bos-wf-engine", new Object[0]), data.getString("errormsg")));
			}
		} else {
			checkResult.put(ERRORINFO,ResManager.loadKDString("云之家检查待办接口返回数据为空！",
					"YunzhijiaCommonUtil_5", "bos-wf-engine", new Object[0]));
		}

		return checkResult;
	}
	
	/**
	 * Posts to the endpoint chosen by state: the create URL for CREATE, the handle URL for DEAL
	 * and DELETE, and the check URL for any other state. A new access token is requested on every
	 * call from the property's auth URL, using the app id and secret for the YUNZHIJIA type and
	 * the enterprise id with the ecology secret otherwise. Callers judge the returned reply with
	 * fail or failNew.
	 */
	public static JSONObject sendHttpRequest(YzjToDoProperty todoProperty, JSONObject bodyData, YzjToDoState todoState,
			String type) {
		JSONObject result = new JSONObject();
		//获取云之家绑定的域名、应用id、密码	
		String todoUrl = null;
		if (YzjToDoState.CREATE == todoState) {
			todoUrl = todoProperty.getCreateUrl();
		} else if (YzjToDoState.DEAL == todoState || YzjToDoState.DELETE == todoState) {
			todoUrl = todoProperty.getHandleUrl();
		} else {
			todoUrl = todoProperty.getCheckUrl();
		}			
		String authUrl = todoProperty.getAuthUrl();
		String appId = todoProperty.getAppId();
		String mainEid = todoProperty.getEid();
		String appSecret = todoProperty.getAppSecret();
		String ecologySecret = todoProperty.getEcoSecret();

		String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
		result = doPsotWithToDoAuth(todoUrl, authorization, bodyData);

		logger.info(String.format("dispatch result:%s", result));

		return result;
	}

	/**
	 * Sends the token as the accessToken query parameter and the body as JSON; the log line shows
	 * the URL without the token.
	 */
	private static JSONObject doPsotWithToDoAuth(String todoUrl, String authorization, JSONObject bodyData) {
		JSONObject result = new JSONObject();
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENTTYPE, CHARSETTYPE);
		headers.put(ACCEPT, APPLICATIONJSON);

		String newUrl = todoUrl + "?accessToken=" + authorization;

		logger.info(String.format("url[%s],data[%s]", todoUrl, bodyData.toJSONString()));

		result = doPost(newUrl, bodyData, headers);

		return result;
	}

	/**
	 * Sends data as a JSON string and parses the reply with fastjson; the cast expects the reply
	 * to be a JSON object. An IOException becomes a KDException with the HTTP-request error code,
	 * and other runtime errors pass through unchanged.
	 */
	protected static JSONObject doPost(String url, JSONObject data,
			Map<String, String> headers) {
		JSONObject result = new JSONObject();
		try {
			String responseEntify = HttpClientUtils.postjson(url, headers,
					data.toJSONString());
			result = (JSONObject) JSONObject.parse(responseEntify);
		} catch (IOException e) {
			throw new KDException(e, WFErrorCode.httpRequestException(), e.getMessage());
		}
		return result;
	}

	/**
	 * No token is kept between calls: the local starts as null, so a token is fetched every time.
	 * YUNZHIJIA (in any letter case) authenticates with the app id and secret; every other type
	 * passes the enterprise id and ecology secret, and auth then builds the body by type. A null
	 * reply or one not marked success throws; otherwise data.accessToken is returned.
	 */
	private static String getYzjAccessToken(String authUrl, String appId, String appSecret,
											String mainEid, String ecologySecret, String type) {
		String yzjAccessToken = null;
		if (yzjAccessToken == null || StringUtils.isBlank(yzjAccessToken)) {
			JSONObject tokenJson = null;
			if (YUNZHIJIA.equalsIgnoreCase(type)) {
				tokenJson = auth(authUrl, appId, null, appSecret,type,null);
			} else {
				tokenJson = auth(authUrl, null, mainEid, ecologySecret, type,null);				
			}		
			if (tokenJson == null || fail(tokenJson)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(), tokenJson != null ? tokenJson.toJSONString() : "");
			}

			JSONObject data = tokenJson.getJSONObject("data");
			yzjAccessToken = data.getString("accessToken");
		}
		return yzjAccessToken;
	}

	//新版轻应用获取Token
	private static String getYzjAccessToken(String authUrl, String appId, String appSecret, 
											String mainEid, String ecologySecret, String type,String eid) {
		// Only YUNZHIJIANEW uses the eid and the team scope. Any other type, including the
		// YUNZHIJIA value passed for the notification-center operations, falls through to the
		// six-argument form, which does not use eid.
		if (YUNZHIJIANEW.equals(type)) {
			JSONObject tokenJson = auth(authUrl, appId, null, appSecret, type, eid);
			if (tokenJson != null && !fail(tokenJson)) {
				JSONObject data = tokenJson.getJSONObject("data");
				return data.getString("accessToken");
			}
			throw new KDException(WFErrorCode.httpRequestWrongResponse(), tokenJson != null ? tokenJson.toJSONString() : "");
		} else {
			return getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
		}
	}
	
	/**
	 * Builds the token request by type, compared case-insensitively. YUNZHIJIAECO sends eid with
	 * scope resGroupSecret; YUNZHIJIANEW sends appId, eid and scope team; any other type sends
	 * appId with scope app. All three add secret and a millisecond timestamp, and empty ids are
	 * sent as an empty string rather than left out. Any exception, including a KDException from
	 * doPost, is rewrapped with the auth error code.
	 */
	private static JSONObject auth(String authUrl, String appId, String mainEid, String secret, String type, String eid) {
		JSONObject result = null;
		try {
			Map<String, String> headers = new HashMap<>();
			headers.put(CONTENTTYPE, CHARSETTYPE);
			headers.put(ACCEPT, APPLICATIONJSON);

            JSONObject data = new JSONObject();
			if (YUNZHIJIAECO.equalsIgnoreCase(type)) {
				data.put("eid", WfUtils.isEmpty(mainEid) ? "" : mainEid);
				data.put("scope", "resGroupSecret");
			} else if (YUNZHIJIANEW.equalsIgnoreCase(type)) {
				data.put(APPID, WfUtils.isEmpty(appId) ? "" : appId);
				data.put("eid", eid);
				data.put("scope", "team");
			} else {
				data.put(APPID, WfUtils.isEmpty(appId) ? "" : appId);
				data.put("scope", "app");
			}
			data.put("secret", secret);
			data.put("timestamp", System.currentTimeMillis());

			result = doPost(authUrl, data, headers);
		} catch (Exception e) {
			throw new KDException(e, WFErrorCode.yzjAuthError(), e.getMessage());
		}
		return result;
	}
	
	/**
	 * Builds a key of the form accountId.msg.arg1.arg2; for account 100 and args "a" and "b",
	 * strAppend returns "100.msg.a.b".
	 */
	private static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(RequestContext.get().getAccountId()).append(".msg.");
		return strAppend(sb.toString(), ".", args );
	}
	
	/**
	 * Appends each arg followed by split, then cuts the last character. With pref "p." and args
	 * "x" and "y", the builder holds "p.x.y." and the result is "p.x.y". With no args, the last
	 * character of pref itself is cut, so "p." becomes "p". The cut removes exactly one character,
	 * matching a one-character split.
	 */
	private static String strAppend(String pref,String split,String[] args){
		StringBuilder sb = new StringBuilder(pref);
		if (args!=null && args.length > 0){
			for (String arg : args) {
				sb.append(arg).append(split);
			}
		}
		return sb.substring(0, sb.length()-1);
	}
	
	/**
	 * Keeps the order of the users and skips any whose id WfUtils.isEmpty rejects; duplicate ids
	 * are kept.
	 */
	public static List<Long> getUserIds(List<MessageUser> users){
		List<Long> userIds = new ArrayList<Long>();
		for (MessageUser user : users) {
			if(WfUtils.isNotEmpty(user.getUserId())){
				userIds.add(user.getUserId());
			}
		}
		
		return userIds;
	}
	
    /**
     * Returns at once for a null or empty list; otherwise it joins the names into a space-padded
     * string, so ["A","B"] gives " A B ".
     */
    private static void addCreateTODOLog(Long taskId, List<String> usernames) {
        if (usernames == null || usernames.isEmpty()) {
            return;
        }
        StringBuilder names = new StringBuilder(" ");
        for (String name : usernames) {
            names.append(name).append(" ");
        }
    }
	 
	/**
	 * 判断是否失败
	 */
	private static boolean fail(JSONObject result) {
        // A null reply always counts as a failure.
        if (result == null) {
            return true;
        }
        Object success = result.get(SUCCESS);
        // The reply passes when success holds the string "true" or reads as boolean true through
        // getBooleanValue. A missing key reads as false, so an empty JSONObject counts as a
        // failure.
        return !"true".equals(success) && !result.getBooleanValue(SUCCESS);
	}
	/**
	 * 判断是否失败(删除待办时忽略部分错误码)
	 */
	private static boolean failNew(JSONObject result,YzjToDoState todoState) {
        if (result == null) {
            return true;
        }
        // For deletes only, replies with error code "502" or "1301001" are also accepted; for
        // every other state the rule is the same as in fail.
        if (todoState == YzjToDoState.DELETE) {
            return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS)
                    && !"502".equals(result.getString("errorCode"))
                    && !"1301001".equals(result.getString("errorCode"));
        } else {
            return !"true".equals(result.get(SUCCESS)) && !result.getBooleanValue(SUCCESS);
        }
	}
	
	
	public static void checkTaskId(Long taskId){
		// Throws an illegal-argument KDException for an id that WfUtils.isEmpty treats as empty,
		// and returns silently otherwise.
		if (WfUtils.isEmpty(taskId)) {
            throw new KDException(WFErrorCode.illegAlargumentException(),
                    ResManager.loadKDString("待办批次[任务id]为空 ", "YunzhijiaCommonUtil_2",
                            "bos-wf-engine", new Object[0]));
		}
	}

    /**
     * 将字符串使用UTF-8解码
     * 
     * @param stringToDecode
     * @return
     */
    public static String decode(String stringToDecode) {
        try {
            // Decodes form-encoded text, so "a+b%2F" becomes "a b/". Every Java platform must
            // support UTF-8, so the catch is not expected to run.
            return URLDecoder.decode(stringToDecode, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, WFErrorCode.encodingException(), e.getMessage());
        }
    }

    /**
     * 将字符串使用UTF-8编码
     * 
     * @param stringToEncode
     * @return
     */
    public static String encode(String stringToEncode) {
        try {
            // Form-encodes with UTF-8, turning a space into "+" and "/" into "%2F";
            // embellishTodoUrl uses it for the app id it places in a query string.
            return URLEncoder.encode(stringToEncode, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, WFErrorCode.encodingException(), e.getMessage());
        }
    }

    /**
     * 检查任务的创建时间是否在30天以内
     * 
     */
    private static boolean checkTaskDate(Long taskId) {
        // Reads the historic task through the current command context, so it needs one. The window
        // is 30*24*60*60*1000 = 2,592,000,000 ms, and the L suffix makes that product a long. A
        // task created exactly that long ago falls outside the window, and an unknown task id
        // gives false.
        boolean isLess30Day = false;        
        HistoricTaskInstanceEntity hisTask =
                Context.getCommandContext().getHistoricTaskInstanceEntityManager().findById(taskId);
        if (hisTask != null) {
            Date currentDate = new Date();
            Long diffTime = currentDate.getTime() - hisTask.getCreateDate().getTime();
            Long targetTime = 30 * 24 * 60 * 60 * 1000L;
            if (diffTime < targetTime) {
                isLess30Day = true;
            }
        }
        return isLess30Day;
    }
	
	/**
	 * 获取用户的openid，并且按照eid进行分组封装成Map
	 */
	public static Map<String, List<String>> getUserOpenIdsGroupByEid(List<Long> userIdList){
		// 根据eid分组
		Map<String,List<String>> map = new HashMap<>();
		// Returns before querying when the list is empty. Users with no eid are dropped, but a
		// user with an eid and no open id still creates that eid's entry, so a list can be empty.
		// For users 1 (eid E, open id o1), 2 (eid E, no open id) and 3 (no eid), the result is
		// {E=[o1]}.
		if (userIdList.isEmpty()) return map;
		QFilter [] filters ={new QFilter("id","in", userIdList)};
		DynamicObject[] userDo = BusinessDataServiceHelper.load("bos_user", "useropenid, eid", filters);
		for (DynamicObject user : userDo) {
			String openid = user.getString("useropenid");
			String eid = user.getString("eid");
			if (WfUtils.isNotEmpty(eid)) {
				List<String> temp = map.get(eid);
				if (temp==null)
					temp = new ArrayList<String>();
				if (WfUtils.isNotEmpty(openid))
					temp.add(openid);
				map.put(eid, temp);
			}
		}
		
		return map;
	}
	
	/**
	 * 获取用户信息，并且按照eid进行分组封装成Map
	 */
	public static Map<String, List<MessageUser>> getMessageUserGroupByEid(List<Long> userIdList){
		Map<String, List<MessageUser>> map = new HashMap<>();
		// Groups the same way as getUserOpenIdsGroupByEid but keeps whole MessageUser objects,
		// including users without an open id, so callers have to check getOpenId themselves. The
		// name is the locale value of the multilingual name field.
		if (userIdList.isEmpty()) return map;
		QFilter [] filters ={new QFilter("id","in", userIdList)};
		DynamicObject[] userDo = BusinessDataServiceHelper.load("bos_user", "id, useropenid, eid, name", filters);
		for (DynamicObject user : userDo) {
			MessageUser messageUser = new MessageUser(user.getLong("id"), user.getString("useropenid"),
					user.getLocaleString("name").getLocaleValue(), user.getString("eid"));
			String eid = user.getString("eid");
			if (WfUtils.isNotEmpty(eid)) {
				List<MessageUser> temp = map.get(eid);
				if (temp==null)
					temp = new ArrayList<MessageUser>();
				if (messageUser != null)
					temp.add(messageUser);
				map.put(eid, temp);
			}
		}
		
		return map;
	}
	
	/**
	 * 完善待办中的URL和接收URL
	 */
	public static void embellishTodoUrl(ToDoInfo todo, MessageInfo message, String type) {
		StringBuilder urlPart = new StringBuilder();
		String lightAppId = WfConfigurationUtil.getLightAppId(type, YunzhijiaCommonUtil.FLOWASSIST, null);
		urlPart.append(APPIDPART).append(encode(lightAppId));
		// Can be true only when a message is given; a message parameter isOnlyMobile of "true"
		// forces device=mob, even for YUNZHIJIANEW.
		Boolean isOnlyMobile = message!=null && message.getParams()!=null && "true".equals(message.getParams().get("isOnlyMobile"));
		if ((YunzhijiaToDoUtil.isYzjOpenDevicePropCanChange() || YUNZHIJIANEW.equals(type)) && !isOnlyMobile) {
			urlPart.append("&opentype=100");
		} else {
			urlPart.append("&device=mob");
		}	
		if (!YUNZHIJIANEW.equals(type)) {
			urlPart.append("&fromyzj=true");
		}
		if (todo != null) {
			// insert(0, ...) places the base URL in front of the suffix built above.
			urlPart.insert(0, todo.getUrl());
			todo.setUrl(urlPart.toString());
			String wrapUrl = MessageServiceUtil.wrapSystemDomain(todo.getUrl());
			todo.setUrl(wrapUrl);
		}
		else if (message != null && StringUtils.isNotBlank(message.getMobContentUrl())) {
			urlPart.insert(0, message.getMobContentUrl());
			message.setMobContentUrl(urlPart.toString());
			String wrapUrl = MessageServiceUtil.wrapSystemDomain(message.getMobContentUrl());
			message.setMobContentUrl(wrapUrl);
		}
	}
	/*
	 * 读取配置中心的轻应用切换信息，每项包含appId、appSecret和switchDate
	 */
	private static JSONArray getChannelAppInfo() {
		// Returns null when the row is missing or its value is an empty string. Otherwise each
		// array element is read for appId, appSecret and a switchDate that fastjson can turn into
		// a Date, and the row is loaded from cache.
		JSONArray appInfos = null;
		QFilter filter = new QFilter("key","=",YZJAPPIDCHANGEINFO);
		DynamicObject channelAppInfo = BusinessDataServiceHelper.loadSingleFromCache(CONFCENTER, VALUE, new QFilter[]{filter});
        if (channelAppInfo != null && !channelAppInfo.getString(VALUE).isEmpty()) {
            appInfos = JSONArray.parseArray(channelAppInfo.getString(VALUE));
        }
		return appInfos;
	}

	/**
	 * 更新轻应用中的待办状态
	 * @param appId            云之家应用id，创建待办时传入
	 * @param appSecret        云之家应用密码，创建待办时传入
	 * @param sourceId         唯一序列号， sourceId也就是待办id，插入数据库的主键。（待办中心的sourceid和itemid一样）
	 * @param openid        用户Id
	 * @param todoState     待办的状态，包括创建、处理、删除、检查等。
	 */
	public static JSONObject updateToDoState(String appId, String appSecret, String sourceId, String openid,
											 YzjToDoState todoState, String type) {
		//更新单个用户到已办
		JSONArray openids = new JSONArray();
		// Marks one user's to-do, addressed by sourcetype (the app id) plus sourceitemid. DEAL
		// sets read and deal and clears delete, DELETE sets only delete, and any other state sends
		// an empty actiontype. The handle URL and auth settings come from configuration for the
		// type, while appId and appSecret come from the arguments. A failed reply throws;
		// otherwise it is returned.
		openids.add(openid);
        JSONObject stateData = new JSONObject();
        stateData.put("sourcetype", appId);//此处传递appId的含义是：待办sourcetype轻应用id ,待办中心 ID
        stateData.put("sourceitemid", sourceId);
        stateData.put("openids", openids);
        JSONObject actiontype = new JSONObject();
        if (YzjToDoState.DEAL == todoState) {		
			actiontype.put("read", 1);//标记已读
			actiontype.put("deal", 1);//标记已办
			actiontype.put("delete", 0);//不标记为待删除
        } else if (YzjToDoState.DELETE == todoState) {
			actiontype.put("delete", 1);//只标记为已删除
        }    
		stateData.put("actiontype", actiontype);

        String handleUrl = WfConfigurationUtil.getHandleTodoUrl(type, FLOWASSIST, null);
		JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
		logger.info(String.format("updateToDoState result:%s", result));
		if (fail(result)){
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),result==null ? DOPOSTRESULTISNULL:result.toJSONString());
		}
		return result;
	}

	/**
	 * 检测云之家待办是否变成已办
	 * @param sourceId         唯一序列号， sourceId也就是待办id，插入数据库的主键。（待办中心的sourceid和itemid一样）
	 * @param openId         唯一序列号： 用户openid
	 * @param appId          轻应用id
	 * @param appSecret      轻应用密码
	 * @return
	 */
	public static JSONObject getCheckTodoResult(String sourceId, String openId, String appId, String appSecret, String type) {
		// Uses the same addressing as updateToDoState but posts to the configured check URL with a
		// single openId instead of an openids array. A failed reply throws, so any returned object
		// has passed fail.
		JSONObject stateData = new JSONObject();
        stateData.put("sourcetype", appId);//此处传递appId的含义是：待办sourcetype轻应用id ,待办中心 ID
        stateData.put("sourceitemid", sourceId);//待办主键id ,并且sourcetype+sourceitemid是唯一的
        stateData.put("openId", openId);//用户openid

        String handleUrl = WfConfigurationUtil.getCheckTodoUrl(type, FLOWASSIST, null);
		JSONObject result = doPostWithToDoAuth(handleUrl, stateData, appId, appSecret, type);
		
		logger.info(String.format("checkTodo result:%s-%s-%s", sourceId, result, openId));

		if (fail(result)) {
			throw new KDException(WFErrorCode.httpRequestWrongResponse(),result != null ? result.toJSONString() : RESULTISNULL);
		}
		return result;
	}

	private static JSONObject doPostWithToDoAuth(String url, JSONObject data, String appId, String appSecret, String type) {
		// Unlike doPsotWithToDoAuth, it fetches its own token. The auth URL, main enterprise id
		// and ecology secret come from configuration for the type, the app id and secret come from
		// the caller, and getYzjAccessToken decides which pair is used.
		JSONObject result = new JSONObject();

		// 获取云之家鉴权的域名、获取云之家绑定的应用id、应用密码，混合云需要的企业Id, 以及client_secret
		String authUrl = WfConfigurationUtil.getAuthURL(type, FLOWASSIST, null);
		String mainEid = WfConfigurationUtil.getEcoMainEid(type, FLOWASSIST, null);
		String ecologySecret = WfConfigurationUtil.getEcoSecret(type, FLOWASSIST, null);
		String authorization = getYzjAccessToken(authUrl, appId, appSecret, mainEid, ecologySecret, type);
		
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENTTYPE, CHARSETTYPE);
		headers.put(ACCEPT, APPLICATIONJSON);
		
		String newUrl = url + "?accessToken=" + authorization;
		logger.info(String.format("url[%s],data[%s]", url,data.toJSONString()));		
		result = doPost(newUrl, data, headers);
		
		return result;
	}
	
	
	
	/**
	 * <pre>
	 * Description 单据在新版轻应用中尚无模板时，初始化模板并保存记录
	 * </pre> 
	 *  
	 */

	public static void initNewYzjTemplate(MessageContext ctx,ToDoInfo info) {
		try {
			String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
			QFilter f1 = new QFilter("appid","=",appId);
			QFilter f2 = new QFilter("entitynumber","=",ctx.getEntityNumber());
			DynamicObject[] objs =BusinessDataServiceHelper.load(YUNZHIJIANEWTPL, "id", new QFilter[]{f1,f2});
			if (objs.length<=0) {
				logger.info("云之家模板初始化 is start");
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, null, null,YzjToDoState.INIT);
				if (yzjBodyData == null ) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(),"buildYzjNewBody is fail");
				}
				JSONObject result = sendHttpRequest(yzjBodyData,YzjToDoState.INIT.getNumber());
                if (fail(result)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(),
                            result != null ? result.toJSONString() : RESULTISNULL);
                }
                // Needs an active command context; the saved row takes the entity number from this
                // task, while the lookup above used the context's entity number.
                TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(info.getTaskId());
				saveYzjTpl(appId, task.getEntityNumber(), task.getEntityName());	
				logger.info("云之家模板初始化 is ok");
			}	
		} catch (Exception e) {
			logger.info("云之家模板初始化 is fail : " + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		}
	}

	private static void saveYzjTpl(String appId,String entityNumber,ILocaleString entityName) {
		
		  // Saves one new row with fresh create and modify dates; it does no duplicate check of
		  // its own, since initNewYzjTemplate looks first.
		  DynamicObject yzjtpl =  ORM.create().newDynamicObject(YUNZHIJIANEWTPL); 
		  yzjtpl.set("appId", (Object)appId); 
		  yzjtpl.set("entitynumber",(Object) entityNumber); 
		  yzjtpl.set("name",(Object) entityName); 
		  yzjtpl.set("createdate", (Object)new java.util.Date()); 
		  yzjtpl.set("modifydate",(Object) new java.util.Date());
		  SaveServiceHelper.save(new DynamicObject[]{yzjtpl});
		  logger.info("save yzjtpl is ok");
	}
	
	/**
	 * 按操作类型调用新版轻应用接口，先获取鉴权token
	 */
	public static JSONObject sendHttpRequest(JSONObject bodyData, String todoState) {

		// Maps an operation name to a gateway path and picks credentials.
		// sendmessagetonotifycenter and dealMessage authenticate with the light-app id and secret
		// under the YUNZHIJIA scheme; every other operation uses the approval app id and key under
		// YUNZHIJIANEW with the configured eid. The state numbers of INIT, CREATE, DEAL and DELETE
		// select the to-do paths, and the process and carbon-copy names select the rest. Both the
		// token URL and the chosen path get the domain prefix.
		JSONObject result = new JSONObject();
		String todoUrl =null;
		String approveAppId = WfConfigurationUtil.getLightApprovalAppId("yunzhijiaup", "flowassist", null);
		String approveAppKey = WfConfigurationUtil.getLightApprovalAppKey("yunzhijiaup", "flowassist", null);
		String eid = WfConfigurationUtil.getLightAppEid("yunzhijiaup", "flowassist", null);
		String authUrl = YunzhijiaToDoUtil.editYzjupUrlWithDomain(AUTHURL);
		//新的轻应用id 和 密钥
		String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
		String appSecret = WfConfigurationUtil.getLightAppSecret("yunzhijiaup", "flowassist", null);
		String authorization = null;
		if (YzjToDoState.INIT.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPINITURL;
		} else if (YzjToDoState.CREATE.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPCREATURL;
		} else if (YzjToDoState.DEAL.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPDEALURL;
		} else if (YzjToDoState.DELETE.getNumber().equals(todoState)) {
			todoUrl = YUNZHIJIAUPDELATEURL;
		} else if ("deleteprocess".equals(todoState)) {
			todoUrl = YUNZHIJIAUPDELETEPROCESSURL;
		} else if ("completeprocess".equals(todoState)) {
			todoUrl = YUNZHIJIAUPFINISHURL;
		} else if ("reset".equals(todoState)) {
			todoUrl = YUNZHIJIAUPRESETURL;
		} else if ("copysend".equals(todoState)) {
			todoUrl = YUNZHIJIAUPCOPYSENDURL;
		} else if ("copysendfinish".equals(todoState)) {
			todoUrl = YUNZHIJIAUPCOPYSENDFINISHURL;
		} else if ("sendmessagetonotifycenter".equals(todoState)) {
			todoUrl = SENDMSGTONOTIFYCENTERURL;
			//消息接口使用轻应用id和secret鉴权
			authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA,eid);
		} else if ("dealMessage".equals(todoState)) {
			todoUrl = DEALMESSAGE;
			authorization = getYzjAccessToken(authUrl, appId, appSecret, null, null, YUNZHIJIA,eid);
		}
		// Blank here means the operation was not one of the two notification-center names.
		if (StringUtils.isBlank(authorization)) {
			authorization = getYzjAccessToken(authUrl, approveAppId, approveAppKey, null, null, YUNZHIJIANEW,eid);
		}
		result = doPsotWithToDoAuth(YunzhijiaToDoUtil.editYzjupUrlWithDomain(todoUrl), authorization, bodyData);
		logger.info(String.format("dispatch result:%s", result));
		return result;
	}
	
	
	

	public static void createNewYzjToDo(MessageContext ctx, ToDoInfo info) {
		// Gateway version of createUserToDo: one CREATE request carries the open id of every
		// receiver, and the first property is passed to buildYzjNewBodyData together with that
		// list. The business key goes into info's params before the body is built, so getParams
		// must not return null. Receivers with no property are only logged, and the finally block
		// records the outcome under the YUNZHIJIANEW type.
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
		boolean success = true;
		try {
			YunzhijiaCommonUtil.embellishTodoUrl(info, null, YUNZHIJIANEW);
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, YzjToDoState.CREATE, YUNZHIJIANEW);
			List<String> userOpenIdList = new ArrayList<>(yzjToDoProperties.size());
            List<String> userNameList = new ArrayList<>(yzjToDoProperties.size());
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());

			if (!yzjToDoProperties.isEmpty()){
				for (YzjToDoProperty todoProperty : yzjToDoProperties) {
					userOpenIdList.add(todoProperty.getOpenId());
                    userNameList.add(todoProperty.getUserName());
					userIds.remove(Long.valueOf(todoProperty.getUserid()));
				}
				YzjToDoProperty todoProperty = yzjToDoProperties.get(0);
				info.getParams().put("businessKey", ctx.getBusinessKey());
				JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, todoProperty, userOpenIdList,YzjToDoState.CREATE);

				JSONObject result = sendHttpRequest(yzjBodyData,YzjToDoState.CREATE.getNumber());
				if (fail(result)) {
					throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
				}
				if (!userIds.isEmpty()){
					logger.info(String.format("用户[%s]数据库中缺少openid", userIds.toString()));
                }
			
			}
			logger.info("云之家createToDo is ok , url is:"+info.getUrl());
            addCreateTODOLog(ctx.getTaskId(), userNameList);
        } catch (Exception e) {
			success = false;
			logger.info(e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
		} finally {
			if (success) {		
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, YzjToDoState.CREATE, YUNZHIJIANEW);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, YzjToDoState.CREATE, YUNZHIJIANEW);
			}
		}
	}
	
	/**
	 * <pre>
	 * Description 更新新版轻应用的待办状态
	 * 待办和已办标记需要调用不同的url
	 * 
	 * </pre> 
	 *  
	 */
	
	public static void updateNewYzjToDo(MessageContext ctx, ToDoInfo info, YzjToDoState todoState) {
		// Uses the same per-property loop as updateUserToDo, but transformToDo receives the
		// YUNZHIJIANEW type and no switched-app replay is done. Missing open ids raise the deal or
		// delete error code instead of the open-id check code. Properties whose type is not
		// YUNZHIJIANEW still go through the property-URL path.
		List<YzjToDoProperty> yzjToDoProperties = new ArrayList<>();
		boolean success = true;
		try {
			yzjToDoProperties = YunzhijiaToDoUtil.transformToDo(ctx, info, todoState, YUNZHIJIANEW);
			List<Long> userIds = YunzhijiaToDoUtil.cloneUserList(info.getUserIds());
			if (!yzjToDoProperties.isEmpty()) {				
				for (YzjToDoProperty yzjToDoProperty : yzjToDoProperties) {
					JSONObject result;
					if (YUNZHIJIANEW.equals(yzjToDoProperty.getType())) {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjNewBodyData(info, yzjToDoProperty, null,
								todoState);
						result = sendHttpRequest(yzjBodyData, todoState.getNumber());
					} else {
						JSONObject yzjBodyData = YunzhijiaToDoUtil.buildYzjBodyData(info, yzjToDoProperty, null,
								todoState, yzjToDoProperty.getType());
						result = sendHttpRequest(yzjToDoProperty, yzjBodyData, todoState, yzjToDoProperty.getType());
					}
					if (failNew(result, todoState)) {
						throw new KDException(WFErrorCode.httpRequestWrongResponse(),
								result == null ? DOPOSTRESULTISNULL : result.toJSONString());
					}
					userIds.remove(Long.valueOf(yzjToDoProperty.getUserid()));

					String logInfo = null;
					if (YzjToDoState.DEAL == todoState) {						
						logger.info(String.format("任务[%s-%s]待办被处理", ctx.getTaskId(), yzjToDoProperty.getUserName()));
						logInfo = String.format(ResManager.loadKDString("用户 %s 的待办变为已办调用成功",
								"YunzhijiaCommonUtil_6", "bos-wf-engine", new Object[0]), yzjToDoProperty.getUserName());
					} else {						
						logger.info(String.format("任务[%s-%s]待办被直接删除", ctx.getTaskId(), yzjToDoProperty.getUserName()));
						logInfo = String.format(ResManager.loadKDString("将用户 %s 待办直接删除",
										"YunzhijiaCommonUtil_9", "bos-wf-engine", new Object[0]),
								yzjToDoProperty.getUserName());
					}
				}
				logger.info(String.format("[%s-%s]更新云之家待办状态成功", info.getTaskId(), RequestContext.get().getTraceId()));
				if (!userIds.isEmpty()) {
					if (YzjToDoState.DEAL == todoState) {
						throw new WFMessageServiceException(
								new KDBizException(ResManager.loadKDString("用户没有openId，待办变已办失败！",
										YUNZHIJIACOMMONUTIL7, "bos-wf-engine", new Object[0])), WFErrorCode.yzjdealTodoError(),
								String.format(ResManager.loadKDString("用户 %s 没有openId，待办变已办失败!",
										"YunzhijiaCommonUtil_8", "bos-wf-engine", new Object[0]), userIds.toString()));
					} else {
						throw new WFMessageServiceException(
								new KDBizException(ResManager.loadKDString("用户没有openId，删除待办失败！",
										"YunzhijiaCommonUtil_10", "bos-wf-engine", new Object[0])),
								WFErrorCode.yzjdeleteTodoError(),
								String.format(ResManager.loadKDString("用户 %s 没有openId，删除待办失败!",
										"YunzhijiaCommonUtil_11", "bos-wf-engine", new Object[0]), userIds.toString()));
					}
				}
			}
		} catch (Exception e) {
			success = false;
			logger.info("update todo is fail and the msg is " + e.getMessage());
			throw new WFMessageServiceException(e, WFErrorCode.yzjdealTodoError(), e.getMessage());
		} finally {
			if (success) {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, yzjToDoProperties, null, todoState, YUNZHIJIANEW);
			} else {
				YunzhijiaToDoUtil.updateYzjTodoState(ctx.getProcessInstanceId(), info, null, yzjToDoProperties, todoState, YUNZHIJIANEW);
			}
		}
	}
	
	
	/**
	 * <pre>
	 * Description 流程删除时，待办直接去删除
	 * 
	 * </pre> 
	 *  
	 */
	
	public static void deleteProcess (Long processInstanceId,String type,String entityNumber){
        // 判断开关
        if (!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
            return;
        }

        if (YUNZHIJIANEW.equals(type)) {
            try {
            	// 删除应用中待办数据
            	YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
                JSONObject bodyData = new JSONObject();
                bodyData.put(APPID, WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null));
                bodyData.put(FLOWID, new String[] {entityNumber});
                logger.info(BODYDATAIS + bodyData.toString());
                JSONObject result = sendHttpRequest(bodyData, "deleteprocess");
                if (fail(result)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
                }
                logger.info("delete yzjprocess is success");
            } catch (Exception e) {
                logger.info("delete yzjprocess is error : " + e.getMessage());
                throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
            }
        }
	}
	
	/**
	 * <pre>
	 * Description  流程完结时，待办直接去掉
	 * 
	 * </pre> 
	 *  
	 */
	
	public static void completeProcess(Long processInstanceId,String type,String entityNumber) {
        // 未启用新版轻应用则直接返回
        if (!WfConfigurationUtil.isEnabled("yunzhijiaup")) {
            return;
        }

        // Follows deleteProcess step for step, including deleting the local to-do state before the
        // request, but posts the completeprocess operation to the instance-finish path.
        if (YUNZHIJIANEW.equals(type)) {
            try {
            	// 删除应用中待办数据
            	YunzhijiaToDoUtil.deleteYzjTodoStateByProcessInstanceId(processInstanceId);
                JSONObject bodyData = new JSONObject();
            	bodyData.put(APPID, WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null));
            	bodyData.put(FLOWID, new String[] {entityNumber});
            	logger.info(BODYDATAIS + bodyData.toString());
                JSONObject result = sendHttpRequest(bodyData, "completeprocess");
                if (fail(result)) {
                    throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
                }
                logger.info("mark yzjprocess is success");
            } catch (Exception e) {
                logger.info("mark yzjprocess is error : " + e.getMessage());
                throw new WFMessageServiceException(e, WFErrorCode.yzjSendTodoError(), e.getMessage());
            }
        }
	
	}
	/**
	 * 目前通过判断是否第一个节点，看是否发驳回接口
	 */
	public static boolean isNeeedReeset(Long taskId) {	
		// Needs an active command context. Returns true only when the process instance currently
		// sits on a user task and the model element for this task's definition key is the first
		// node according to BpmnModelUtil; any other current element gives false.
		TaskEntity task = Context.getCommandContext().getTaskEntityManager().findById(taskId);
		FlowElement currentElement = task.getProcessInstance().getCurrentFlowElement();
        if (currentElement instanceof UserTask) {
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
			UserTask userTask = (UserTask)bpmnModel.getFlowElement(task.getTaskDefinitionKey());
			return BpmnModelUtil.isFirstNodeByModel(userTask);
        }
		return false;
	}
	
	/**
	 * Posts the reset operation with flowId holding the process instance id, where deleteProcess
	 * and completeProcess send the entity number. Failures become a WFException that carries the
	 * message and the cause.
	 */
	public static void resetNewYzj(String processInstanceId) {
        logger.info("reset yzjprocess is start");
        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put(APPID, WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null));
            bodyData.put(FLOWID, new String[] {processInstanceId});
            logger.info(BODYDATAIS + bodyData.toString());
            JSONObject result = sendHttpRequest(bodyData, "reset");
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
            }
            logger.info("reset yzjprocess is success");
        } catch (Exception e) {
            logger.info("reset yzjprocess is error : " + e.getMessage());
            throw new WFException(e.getMessage(),e);
        }
	}
	
	/**
	 * <pre>
	 * Description 通过新版轻应用发送抄送
	 *   
	 * </pre> 
	 *  
	 */
	
	public static void copySendYunzhijiaUp(MessageInfo messageInfo, MessageContext ctx){
        // Builds one carbon-copy request for all receivers. The task and process instance are read
        // from runtime first and from history when no runtime one is found, and the method throws
        // if both lookups fail. The web and mobile flow links point at the bill through formId or
        // form, pkId, appId and accountId. If the process creator has no open id, the method
        // returns without sending; every exception is rethrown with the send-message code.
        try {
        	JSONObject bodyData = new JSONObject();
        	WorkflowService service = (WorkflowService)ServiceFactory.getService("WorkflowService");
        	TaskEntity task = (TaskEntity) service.getTaskService().getTask(ctx.getTaskId());
        	DynamicObject taskDynobj = null;
        	if(task == null) {
				HistoricTaskInstanceEntityImpl hisTask = (HistoricTaskInstanceEntityImpl) service.getTaskService().getHistoricTask(ctx.getTaskId());
				if (hisTask==null) {
					logger.info("task is null, please check taskId");
					throw new WFMessageServiceException("task is null");
				}
        		taskDynobj = hisTask.getDynamicObject();
        	}else {
        		taskDynobj = task.getDynamicObject();
        	}
        	Long processinstanceid = ctx.getProcessInstanceId();
        	ExecutionEntity processInstance = service.getRuntimeService().getProcessInstance(processinstanceid);
        	DynamicObject processDynobj = null;
        	if(processInstance == null) {
        		HistoricProcessInstanceEntity hisProc = service.getHistoryService().getHistoricProcessInstance(processinstanceid);
				if (hisProc==null) {
					logger.info("processinstance is null, please check processinstanceId");
					throw new WFMessageServiceException("processinstance is null");
				}
        		processDynobj = hisProc.getDynamicObject();
        	}else {
        		processDynobj = processInstance.getDynamicObject();
        	}
        	String appId = WfConfigurationUtil.getLightAppId("yunzhijiaup", "flowassist", null);
            bodyData.put("webLink", messageInfo.getContentUrl());
            bodyData.put("mobileLink", messageInfo.getMobContentUrl());
            StringBuilder webUrl = new StringBuilder();
            StringBuilder mobileUrl = new StringBuilder();
            bodyData.put("webFlowLink",
                webUrl.append(UrlService.getDomainContextUrl()).append("/index.html?formId=").append(ctx.getEntityNumber()).append("&pkId=")
                    .append(ctx.getBusinessKey()).append("&appId=").append(appId).append("&accountId=")
                    .append(RequestContext.get().getAccountId()).toString()); // pc端打开地址
            bodyData.put("mobileFlowLink",
                mobileUrl.append(UrlService.getDomainContextUrl()).append("/mobile.html?form=")
                    .append(YunzhijiaToDoUtil.getMobEntityNumber(ctx.getEntityNumber())).append("&pkId=")
                    .append(ctx.getBusinessKey()).append("&appId=").append(appId).append("&accountId=")
                    .append(RequestContext.get().getAccountId()).toString()); // 移动端打开地址
            bodyData.put("appId", appId);
            //抄送信息
            JSONArray copyArray = new JSONArray();
            List<Long> failUserList = new ArrayList<Long>();
            List<MessageUser> messageUsers = YunzhijiaToDoUtil.getMessageUsers(messageInfo.getUserIds());
            int len = messageUsers.size();
            for (int i = 0; i < len; i++) {
                JSONObject json = new JSONObject();
                MessageUser messageUser = messageUsers.get(i);
                // A receiver with no open id still gets a copy entry; the id is only collected
                // here and logged after the send.
                if (StringUtils.isBlank(messageUser.getOpenId())) {
                    failUserList.add(messageUser.getUserId());
                }
                // Joining the ids gives each receiver of the same message a distinct bizId;
                // message 55 and open id abc give "55abc".
                json.put("bizId", messageInfo.getId() + messageUser.getOpenId());// 同一条消息，不同人的id用id+openId
                json.put("copyTo", messageUser.getOpenId());
                copyArray.add(json);
            }
            bodyData.put("copy", copyArray);
            //流程编号
            bodyData.put("typeId", ctx.getEntityNumber());

            bodyData.put("urgency", YunzhijiaToDoUtil.getTransformUrgency(taskDynobj.getInt("priority")));
            bodyData.put(FLOWID, String.valueOf(ctx.getBusinessKey()));
            bodyData.put("title", messageInfo.getTitle());
            // 单号
            bodyData.put("serialNo", taskDynobj.get("billno"));
            bodyData.put("field",
                YunzhijiaToDoUtil.getMainFieldValue(ctx.getEntityNumber(), ctx.getBusinessKey(),
                    (String)messageInfo.getParams().get("lang")));// 主表展示字段，本单信息
            List<Long> list = new ArrayList<Long>(1);
            // The creator's id is added only when creatorid is set, and the lookup below reads the
            // first MessageUser it returns.
            Object creator = processDynobj.get("creatorid");
            Long createorId = 0L;
            if (StringUtils.isNotBlank(creator)) {
                createorId = ((DynamicObject)creator).getLong("id");
                list.add(createorId);
            }
            List<MessageUser> createUser = YunzhijiaToDoUtil.getMessageUsers(list);
            String creatorOpenId = createUser.get(0).getOpenId();
            if (StringUtils.isBlank(creatorOpenId)) {
                logger.info(String.format("用户[%s]数据库中缺少openid", createUser.get(0).getUserName()));
                return;
            }
            bodyData.put("creator", creatorOpenId);
            bodyData.put("creatorOrgId", YunzhijiaToDoUtil.getYzjOrgIdByUserId(createorId));
            //有剩余时限时才传入时限
            double expireTime = YunzhijiaToDoUtil.getTaskExpireTime(taskDynobj.getDate("createdate"),
                taskDynobj.getDate("duedate"));
            if (expireTime > 0) {
                bodyData.put("ttlType", "standard");
                bodyData.put("ttl", (int)Math.ceil(expireTime / (60 * 1000))); // 单位分钟
            }
            bodyData.put("activityId", taskDynobj.get("taskdefinitionkey"));
            bodyData.put("activityName", messageInfo.getParams().get("activityName"));
            logger.info(BODYDATAIS + bodyData.toString());
            JSONObject result = sendHttpRequest(bodyData, "copysend");
            if (fail(result)) {
                throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
            }
            if(!failUserList.isEmpty()){
				logger.info(String.format("用户[%s]数据库中缺少openid", failUserList.toString()));
            }          
		} catch (Exception e) {
			throw new WFMessageServiceException(e, WFErrorCode.yzjsendMsgError(), e.getMessage());
		}
	}
	
	/**
	 * 根据接收到的消息id数组标记抄送已读
	 * @param msgIds
	 */
	public static void setCopyMsgRead(Object[]msgIds){
		
        // Skips everything when the new channel is disabled, and sends all ids in one bizId array.
        // A failed reply with error code 1301002 is accepted. Every other error, including the
        // KDException raised here, is only logged, so no exception reaches the caller.
        if (!WfConfigurationUtil.isEnabled(YUNZHIJIANEW)){
            return;
        }
        logger.info("云之家标记抄送已读 copysend : " + Arrays.toString(msgIds));
        try {
        	JSONObject bodyData = new JSONObject();
        	bodyData.put(APPID, WfConfigurationUtil.getLightAppId(YUNZHIJIANEW, FLOWASSIST, null));
        	bodyData.put("bizId", msgIds);
        	logger.info(BODYDATAIS + bodyData.toString());
        	JSONObject result = sendHttpRequest(bodyData, "copysendfinish");
        	if (fail(result)) {
        		// String.valueOf turns a missing errorCode into "null", which does not equal
        		// 1301002, so that case throws.
        		if (result == null || !String.valueOf(result.get("errorCode")).equals("1301002")) {
        			throw new KDException(WFErrorCode.httpRequestWrongResponse(), result != null ? result.toJSONString() : RESULTISNULL);
        		}
        	}
        	logger.info("云之家标记抄送已读成功 copysend : " + Arrays.toString(msgIds));
        }catch (Exception e) {
        	logger.info("云之家标记抄送已读失败 ： " + e.getMessage());
        }
  

	}
	
	/**
	 * <pre>
	 * Description 发消息到通知中心
	 *   
	 * </pre> 
	 *  
	 */
	
	public static void sendMessageToNoticeCenter(String eid, List<String> userOpenIds, MessageInfo message,
			String type) {
		// Builds a notification with the localized channel name as title and one params entry per
		// open id; the url field is added only when the mobile link is not blank. tagId is alarm
		// for alarm or warning messages and notify otherwise. Only YUNZHIJIANEW sends a request;
		// for any other type the empty object fails fail() and ends in the catch, which logs and
		// swallows every exception.
		try {
			logger.info("云之家发送消息到通知中心的移动端链接是：" + message.getMobContentUrl());
			JSONObject bodyData = new JSONObject();
			String appId = WfConfigurationUtil.getLightAppId(type, YunzhijiaCommonUtil.FLOWASSIST, null);
			bodyData.put(APPID, appId);
			bodyData.put("sourceId", message.getId());
			bodyData.put("title", getPubaccName(message.getParams().get("lang"), type));

			if (StringUtils.isNotBlank(message.getMobContentUrl())) {
				bodyData.put("url", message.getMobContentUrl());
			}
			bodyData.put("headImg", WfConfigurationUtil.getPubAppIcon(type, FLOWASSIST, null));
			bodyData.put("content", message.getContent());
			bodyData.put("itemtitle", message.getTitle());
			JSONArray params = new JSONArray();
			for (String openId : userOpenIds) {
				JSONObject someOneAndTheStatus = new JSONObject();
				someOneAndTheStatus.put("openId", openId);
				params.add(someOneAndTheStatus);
			}
			bodyData.put("params", params);
			bodyData.put("sync", true);// 设置同步
			
			String tagId = null;
			if (("alarm".equals(message.getType())) || ("warning".equals(message.getType()))) {
				tagId = "alarm";
			} else {
				tagId = "notify";
			}
			bodyData.put("tagId", tagId);
			bodyData.put("todoType", 0);
			logger.info(BODYDATAIS + bodyData.toString());
			JSONObject result = null;
			if (YunzhijiaCommonUtil.YUNZHIJIANEW.equals(type)) {
				result = sendHttpRequest(bodyData, "sendmessagetonotifycenter");
			} else {
				result = new JSONObject();
			}
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						result != null ? result.toJSONString() : RESULTISNULL);
			}
			logger.info("云之家发送消息到通知中心成功:" + message.getId());
		} catch (Exception e) {
			logger.info("云之家发送消息到通知中心失败 ： " + e.getMessage());
		}

    }

    /**
     * Marks one user's notification as read and done on the notification center, addressed by app
     * id and message id. It posts through the gateway for every type and rethrows failures as a
     * WFMessageServiceException that carries only the message text.
     */
    public static void dealMessage(String userOpenId, MessageInfo message, String type) {
        try {
            JSONObject bodyData = new JSONObject();
            // sourcetype待发消息的sourcetype ,我们传递的是应用的appId
            String appId = WfConfigurationUtil.getLightAppId(type, FLOWASSIST, null);
            bodyData.put("sourcetype", appId);
            // 待办的主键id
            bodyData.put("sourceitemid", message.getId());
            //需要处理的用户的openId数组
            JSONArray userOpenIdArray = new JSONArray();
            userOpenIdArray.add(userOpenId);
            bodyData.put("openids", userOpenIdArray);
            JSONObject actiontype = new JSONObject();
            actiontype.put("read", 1);// 标记已读
            actiontype.put("deal", 1);// 标记已办
            actiontype.put("delete", 0);// 不标记为待删除
            bodyData.put("actiontype", actiontype);
            // 设置同步
            bodyData.put("sync", true);
            logger.info("dealMessage_bodydata is:" + bodyData.toString());
            JSONObject result = sendHttpRequest(bodyData, "dealMessage");
			if (fail(result)) {
				throw new KDException(WFErrorCode.httpRequestWrongResponse(),
						result != null ? result.toJSONString() : RESULTISNULL);
			}
        } catch (Exception e) {
            logger.info("云之家通知中心消息标记已读失败 ： " + e.getMessage());
			throw new WFMessageServiceException(e.getMessage());
        }
    }
	
	
	
	/**
	 * 根据单据转换为接口需要的格式
	 */
    @SuppressWarnings("unchecked")
	public static void wrapContent(ToDoInfo info, Map<String, Object> map, String type, Map<String, Object> param) {
        if (!map.isEmpty()) {
            boolean isTemplate = (Boolean)map.get(ISTEMPLATE);
            if (isTemplate) {
                // 模板
                LocaleString toDoTitle = new LocaleString();
                if (map.get(TODOTITLE) == null) {
                    String flowassist = getPubaccName(info.getParams().get("lang"), type);
                    if (WfUtils.isNotEmpty(flowassist)) {
                        toDoTitle =
                            (LocaleString)WfUtils.getMultiLangValue(flowassist, flowassist, flowassist);
                        info.setToDoTitle(toDoTitle);
                    }
                }
            } else {
                // 非模板
                if (!param.isEmpty()) { // 走表单时，单据表达式不为空
                    Object entityName = param.get(ENTITYNAME);
                    if (entityName != null) {
                        LocaleString title = rebuildTitle(
                            SerializationUtils.fromJsonString((String)entityName, LocaleString.class));
                        if (WfUtils.isNotEmpty(title)) {
                            info.setToDoTitle(title);
                        }
                    }
                    Object subject = param.get(SUBJECT);//主题表达式
                    if (subject != null) {
                        info.setToDoContent(SerializationUtils.fromJsonString((String)subject, LocaleString.class));
                    }
                }
            }
        }
    }
	
	/**
	 * The configured channel name is either plain text or a JSON object keyed by language. For
	 * {"zh_CN":"X","GLang":"Y"}, lang zh_CN gives X, while a null lang or any language missing
	 * from the object gives the GLang value Y. Plain text is returned whatever the lang, and an
	 * empty setting gives an empty string.
	 */
	private static String getPubaccName(Object lang, String type) {
		String pubAppName = "";
        String pan = WfConfigurationUtil.getPubAppName(type, FLOWASSIST, null);
        if (WfUtils.isNotEmpty(pan)) {
            if (WfUtils.isJSONFormat(pan)) {
            	JSONObject name = JSONObject.parseObject(pan);
                if (lang != null && WfUtils.isNotEmpty((String)lang) && WfUtils.isNotEmpty(name.getString((String)lang))) {
                	pubAppName = name.getString((String)lang);
                }
                if(WfUtils.isEmpty(pubAppName)){
                	pubAppName = name.getString("GLang");
                }
            } else {
            	pubAppName = pan;
            }
        }
		return pubAppName;
	}
	
	/**
	 * 国际化提示中文“请处理:”
	 * @param entityName
	 * @return
	 */
	public static LocaleString rebuildTitle(LocaleString entityName) {
		// For each language key of entityName, puts the prompt prefix, as getEmptyStringValue
		// gives it for that key, in front of the name. With prefix "请处理:" and name "Expense", the
		// item becomes "请处理:Expense". An empty entityName gives an empty LocaleString.
		LocaleString title = new LocaleString();
		if (WfUtils.isNotEmpty(entityName)) {
			ILocaleString titlePrefix = WfUtils.getPromptWordLocaleString("请处理:", "YunzhijiaServiceHandler_13", "bos-wf-engine");
			for (String key : entityName.keySet()) {
				title.setItem(key, WfUtils.getEmptyStringValue(titlePrefix, key) + entityName.get(key));
			}
		}
		
		return title;
	}
}
